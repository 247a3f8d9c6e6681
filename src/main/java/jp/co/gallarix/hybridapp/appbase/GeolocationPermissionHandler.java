/*
 * Turns the result map of an OS location permission request into the answer for the WebView
 * geolocation prompt of one stored origin.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.webkit.GeolocationPermissions;

import java.util.Map;

/**
 * OS request handler for Geolocation.
 * @hide
 */
public final class GeolocationPermissionHandler implements ContentsFragment.OnRequestPermissionsResultHandler {
    /**
     * The geolocation permission callback.
     */
    public final GeolocationPermissions.Callback callback;

    /**
     * the origin which requested location service.
     */
    public final String origin;

    public GeolocationPermissionHandler(String origin, GeolocationPermissions.Callback callback) {
        this.callback = callback;
        this.origin = origin;
    }

    @Override
    public final void onPermissionsResult(Map<String, Boolean> map) {
        // A missing key counts as denied. For example, an empty result map gives false.
        Boolean isGranted = map.get(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean isGranted2 = isGranted != null && isGranted;
        // The third argument is false, so the WebView does not keep this decision for later
        // requests.
        callback.invoke(origin, isGranted2, false);
    }
}
