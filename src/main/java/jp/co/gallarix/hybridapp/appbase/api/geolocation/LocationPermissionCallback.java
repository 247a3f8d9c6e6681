package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers requestAuthorization once the permission request has returned: success when the
 * permission was granted, otherwise 1000. The notification API answers its own the same way.
 */
public final class LocationPermissionCallback implements ApiExecutor.RequestPermissionResultCallback {

  /**
   * Whichever API made the request, which lets other APIs reuse this callback.
   */
  public final ApiExecutor executor;
  public final String permission;
  public final String callbackId;

  public LocationPermissionCallback(ApiExecutor executor, String permission, String callbackId, int index) {
    this.executor = executor;
    this.permission = permission;
    this.callbackId = callbackId;
  }

  @Override
  public final void onResult(Map permissions) {
    // A permission missing from the map, or mapped to false or null, counts as denied and rejects
    // with 1000.
    if (Boolean.TRUE.equals(permissions.get(this.permission))) {
      this.executor.invokeSuccessCallback(this.callbackId);
    } else {
      this.executor.rejectWithCode(1000, this.callbackId);
    }
  }
}
