/*
 * Adapts a ContentsFragment permission result to an executor: each delivered map of permission
 * name to granted flag goes to the stored callback as received, with no filtering or summary.
 */
package callbacksupport;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Permissions result handler that hands the permission-to-granted map to an executor's callback.
 */
public final class PermissionsResultHandler implements ContentsFragment.OnRequestPermissionsResultHandler {

    public final ApiExecutor.RequestPermissionResultCallback callback;

    public PermissionsResultHandler(int kind, ApiExecutor.RequestPermissionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> permissions) {
        this.callback.onResult(permissions);
    }
}
