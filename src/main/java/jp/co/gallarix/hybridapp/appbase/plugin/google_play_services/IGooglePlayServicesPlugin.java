/*
 * Declares the plugin call that updates the security provider for an activity and reports
 * completion through a SecurityProviderUpdateListener.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.google_play_services;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin looked up as "google_play_services".
 */
public interface IGooglePlayServicesPlugin extends IPluginBase {
    void updateSecurityProvider(BaseActivity activity, SecurityProviderUpdateListener listener);
}
