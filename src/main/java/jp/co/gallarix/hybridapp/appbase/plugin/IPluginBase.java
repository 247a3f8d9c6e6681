/*
 * Lifecycle callbacks every plugin implements; PluginManager calls onCreate after it first caches
 * an instance.
 */
package jp.co.gallarix.hybridapp.appbase.plugin;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

public interface IPluginBase {
    void onCreate(BaseApplication application);
    void onDestroy(BaseApplication application);
    void onApplicationTrimMemory(BaseApplication application, int level);
}
