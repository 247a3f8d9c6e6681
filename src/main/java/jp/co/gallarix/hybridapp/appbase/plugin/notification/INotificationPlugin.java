package jp.co.gallarix.hybridapp.appbase.plugin.notification;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin looked up as "notification" by the notification API.
 */
public interface INotificationPlugin extends IPluginBase {
}
