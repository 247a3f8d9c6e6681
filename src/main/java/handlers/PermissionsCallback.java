package handlers;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.ContentsFragment;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * Permissions result handler of ApiBridge: whatever was granted, the queued instances and
 * invocations are replayed without a further permission check.
 */
public final class PermissionsCallback implements ContentsFragment.OnRequestPermissionsResultHandler {

    public final ApiBridge bridge;

    public PermissionsCallback(int kind, ApiBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> permissions) {
        // The permissions map is never read, so a denial and a grant lead to the same flush.
        this.bridge.flushQueued(false);
    }
}
