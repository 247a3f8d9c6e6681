/*
 * Registered under the name firebase, this plugin implements every lifecycle callback with an
 * empty body, so creating it has no side effects. Its two nested listener interfaces declare no
 * methods.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

public class FirebasePlugin implements IPluginBase {
    public interface OnGetInstanceIdListener {
    }

    public interface OnInstanceIdDeletedListener {
    }

    public FirebasePlugin() {
    }

    @Override
    public final void onCreate(BaseApplication application) {
    }

    @Override
    public final void onDestroy(BaseApplication application) {
    }

    @Override
    public final void onApplicationTrimMemory(BaseApplication application, int level) {
    }
}
