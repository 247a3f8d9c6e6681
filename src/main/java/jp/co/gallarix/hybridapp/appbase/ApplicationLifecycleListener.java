/*
 * Receives onCreate with the BaseApplication, and onTerminate with no arguments.
 */
package jp.co.gallarix.hybridapp.appbase;

public interface ApplicationLifecycleListener {
    public void        onCreate(BaseApplication app);
    public void        onTerminate();
}
