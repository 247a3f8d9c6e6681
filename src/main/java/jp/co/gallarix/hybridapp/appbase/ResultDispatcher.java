package jp.co.gallarix.hybridapp.appbase;

import java.util.Map;

/**
 * Forwards activity results (mode 0) or permission results (other modes) to the observer's handler.
 * @hide
 */
public final class ResultDispatcher implements d.b_2 {
    public final int mode;

    /**
     * The callback observer.
     */
    public final ContentsFragment.MyLifeCycleObserver observer;

    /**
     * Constructor.
     * @param observer The callback observer.
     * @param mode The kind of result to dispatch.
     */
    public ResultDispatcher(ContentsFragment.MyLifeCycleObserver observer, int mode) {
        this.mode = mode;
        this.observer = observer;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void a(Object t) {
        // Mode 0 expects a d.a_2 result and every other mode expects a permission map. Passing the
        // other type throws ClassCastException.
        switch (mode) {
            case 0:
                d.a_2 result = (d.a_2) t;
                ContentsFragment.MyLifeCycleObserver owner = this.observer;
                ContentsFragment.OnActivityResultHandler activityResultHandler = owner.activityResultHandler;
                if (activityResultHandler != null) {
                    activityResultHandler.onActivityResult(result);
                    // The handler is cleared after one use, so each request gets at most one
                    // callback. A result with no registered handler is ignored.
                    owner.activityResultHandler = null;
                }
                break;
            default:
                Map<String, Boolean> permissions = (Map<String, Boolean>) t;
                ContentsFragment.MyLifeCycleObserver owner2 = this.observer;
                ContentsFragment.OnRequestPermissionsResultHandler permissionsResultHandler = owner2.permissionsResultHandler;
                if (permissionsResultHandler != null) {
                    permissionsResultHandler.onPermissionsResult(permissions);
                    // Clearing the handler makes a later result without a new request do nothing.
                    owner2.permissionsResultHandler = null;
                }
                break;
        }
    }
}
