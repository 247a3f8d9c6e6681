package callbacksupport;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Permissions result handler that hands the permission-to-granted map to an executor's callback.
 */
public final class IndexedCallback implements ContentsFragment.OnRequestPermissionsResultHandler {

    public final ApiExecutor.RequestPermissionResultCallback callback;

    public IndexedCallback(int kind, ApiExecutor.RequestPermissionResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> permissionsSet) {
        this.callback.onResult(permissionsSet);
    }
}
