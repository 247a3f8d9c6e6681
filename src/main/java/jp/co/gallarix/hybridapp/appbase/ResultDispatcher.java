package jp.co.gallarix.hybridapp.appbase;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

/**
 * Forwards activity results (mode 0) or permission results (other modes) to the observer's handler.
 * @hide
 */
public final class ResultDispatcher implements ActivityResultCallback<Object> {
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
    public final void onActivityResult(Object value) {
        // Mode 0 expects an ActivityResult and every other mode expects a permission map. Passing the
        // other type throws ClassCastException.
        switch (mode) {
            case 0:
                ActivityResult result = (ActivityResult) value;
                ContentsFragment.OnActivityResultHandler activityResultHandler = observer.activityResultHandler;
                if (activityResultHandler != null) {
                    activityResultHandler.onActivityResult(result);
                    // The handler is cleared after one use, so each request gets at most one
                    // callback. A result with no registered handler is ignored.
                    observer.activityResultHandler = null;
                }
                break;
            default:
                Map<String, Boolean> permissions = (Map<String, Boolean>) value;
                ContentsFragment.OnRequestPermissionsResultHandler permissionsResultHandler = observer.permissionsResultHandler;
                if (permissionsResultHandler != null) {
                    permissionsResultHandler.onPermissionsResult(permissions);
                    // Clearing the handler makes a later result without a new request do nothing.
                    observer.permissionsResultHandler = null;
                }
                break;
        }
    }
}
