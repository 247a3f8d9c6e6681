package jp.co.gallarix.hybridapp.appbase;

/**
 * Requests permissions through the fragment's lifecycle observer.
 * @hide
 */
public final class PermissionRequestRunnable implements Runnable {
    /**
     * The fragment which requests permission.
     */
    public final ContentsFragment fragment;

    /**
     * The permissions to be requested.
     */
    public final String[] permissions;

    /**
     * The permission request callback.
     */
    public final ContentsFragment.OnRequestPermissionsResultHandler handler;

    /**
     * Constructor.
     * @param fragment The fragment requesting permission.
     * @param permissions The permissions to be requested.
     * @param handler The callback.
     */
    public PermissionRequestRunnable(ContentsFragment fragment, String[] permissions, ContentsFragment.OnRequestPermissionsResultHandler handler) {
        this.fragment = fragment;
        this.permissions = permissions;
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Without a lifecycle observer the request is silently skipped and the handler is never
        // called.
        ContentsFragment.MyLifeCycleObserver observer = fragment.lifeCycleObserver;
        if (observer != null) {
            // The handler must be set before launching, so the result dispatcher can find it when
            // the result comes back. Any earlier pending handler is overwritten.
            observer.permissionsResultHandler = this.handler;
            observer.permissionRequestLauncher.launch(permissions);
        }
    }
}
