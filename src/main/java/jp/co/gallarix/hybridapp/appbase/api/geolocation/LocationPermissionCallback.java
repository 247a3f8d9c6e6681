package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import java.util.Map;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Answers requestAuthorization once the permission request has returned: success when the
 * permission was granted, otherwise 1000.
 */
public final class LocationPermissionCallback implements ApiExecutor.RequestPermissionResultCallback {

  public final Geolocation geolocation;
  public final String permission;
  public final String callbackId;
  public final int index;

  public LocationPermissionCallback(Geolocation geolocation, String permission, String callbackId, int index) {
    this.geolocation = geolocation;
    this.permission = permission;
    this.callbackId = callbackId;
    this.index = index;
  }

  @Override
  public final void onResult(Map permissions) {
    if (Boolean.TRUE.equals(permissions.get(this.permission))) {
      this.geolocation.invokeSuccessCallback(this.callbackId);
    } else {
      this.geolocation.rejectWithCode(1000, this.callbackId);
    }
  }
}
