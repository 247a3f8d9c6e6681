/*
 * Implements the location API on top of LocationManager. Shared state lives here and is driven by
 * GeolocationMethod: the manager, a SparseArray of active watches keyed by watchId, and the
 * CancellationSignal of the pending one-shot request on newer SDKs. LocationUpdatesListener serves
 * watchPosition: it reports each fix as "onWatchPosition", and on timeout or stop it detaches and
 * reports "onWatchStop". SingleUpdateListener and SingleUpdateTimeout serve a one-shot fetch on
 * older SDKs. onStart and onStop stop every watch.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import java.util.Date;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Geolocation API用クラスです。
 */
public final class Geolocation extends ApiExecutor {

  /**
   * Stays null when the system service is not a LocationManager.
   */
  public LocationManager locationManager;
  /**
   * Maps watchId to its LocationUpdatesListener; GeolocationMethod adds entries, and stopUpdates
   * removes them.
   */
  public final SparseArray listeners = new SparseArray();
  /**
   * Replaced on each newer-SDK getCurrentPosition; the previous signal is cancelled first, and
   * onStart also cancels it.
   */
  public CancellationSignal cancellationSignal;

  // 位置情報の更新監視を行うリスナー。
  public class LocationUpdatesListener implements LocationListener {

    public class TimeoutHandler extends Handler {

      public TimeoutHandler(Looper looper) {
        super(looper);
      }

      @Override
      public final void handleMessage(Message message) {
        // Only the timeout message (what == 100) is handled; any other message is ignored.
        if (100 != message.what) {
          return;
        }
        // The pending callback is rejected with 1002 at most once, because callbackId is cleared
        // afterwards; the watch is then stopped in every case.
        if (null != callbackId) {
          rejectWithCode(1002, callbackId);
          callbackId = null;
        }
        stopUpdates();
      }
    }

    public final TimeoutHandler timeoutHandler;
    public final int watchId;
    /**
     * Non-null only until the first fix arrives, which clears it.
     */
    public String callbackId;

    public LocationUpdatesListener(
        String callbackId,
        int watchId,
        Looper looper,
        long timeout
    ) {
      this.callbackId = callbackId;
      this.watchId = watchId;

      this.timeoutHandler = new TimeoutHandler(looper);
      // The timeout fires message 100 after this many milliseconds unless a location arrives
      // first. Long.MAX_VALUE means no limit: added to the current time it would overflow into
      // the past and fire at once.
      if (Long.MAX_VALUE != timeout) {
        this.timeoutHandler.sendEmptyMessageDelayed(100, timeout);
      }
    }

    /**
     * Cancels the timeout, detaches from the manager, drops the map entry and tells JS via
     * "onWatchStop". It is reached from a timeout, clearWatch, replacing a watch, onStart and
     * onStop.
     */
    public final void stopUpdates() {
      this.timeoutHandler.removeMessages(100);
      locationManager.removeUpdates(this);
      listeners.remove(this.watchId);
      HashMap args = new HashMap();
      args.put("watchId", this.watchId);
      invokeCallbackWithResult("onWatchStop", args);
    }

    @Override
    public final void onLocationChanged(Location location) {
      // The first fix cancels the timeout, so the timeout bounds only the wait for the first
      // position. For example, with timeout 5000 and a fix at 2000 ms, no 1002 rejection follows,
      // and later fixes keep arriving.
      this.timeoutHandler.removeMessages(100);
      this.callbackId = null;

      HashMap args = new HashMap();
      args.put("watchId", this.watchId);
      args.put("position", locationToMap(location));
      invokeCallbackWithResult("onWatchPosition", args);
    }

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public final void onProviderDisabled(String provider) {}

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}
  }

  // 現在位置を一度だけ取得するリスナー SDK30 以前用。
  public class SingleUpdateListener implements LocationListener {

    public final String callbackId;

    public SingleUpdateListener(
        String callbackId,
        Looper looper,
        long timeout
    ) {
      this.callbackId = callbackId;

      // The timeout runs on the given looper; with Long.MAX_VALUE no timeout is posted and the
      // request waits indefinitely.
      Handler handler = new Handler(looper);
      if (Long.MAX_VALUE != timeout) {
        handler.postDelayed(new SingleUpdateTimeout(this, callbackId), timeout);
      }
    }

    @Override
    public final void onLocationChanged(Location location) {
      // Resolves with the position, then unregisters so only one fix is delivered.
      invokeSuccessCallback(this.callbackId, locationToMap(location));
      locationManager.removeUpdates(this);
    }

    @Override
    public final void onProviderEnabled(String provider) {}

    @Override
    public final void onProviderDisabled(String provider) {}

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {}
  }

  // Timeout of a SingleUpdateListener: stops its updates and rejects with 1002.
  public class SingleUpdateTimeout implements Runnable {

    public final SingleUpdateListener listener;
    public final String callbackId;

    public SingleUpdateTimeout(SingleUpdateListener listener, String callbackId) {
      this.listener = listener;
      this.callbackId = callbackId;
    }

    @Override
    public final void run() {
      // Unregisters the listener before rejecting with 1002, so a late fix cannot also resolve the
      // same callback.
      locationManager.removeUpdates(this.listener);
      rejectWithCode(1002, this.callbackId);
    }
  }

  /**
   * Builds a position map with a "coords" map and a "timestamp" string. The timestamp formats the
   * fix time, in milliseconds since the epoch, with ISO_DATE_FORMAT; heading comes from
   * getBearing().
   */
  public static HashMap locationToMap(Location location) {
    HashMap coords = new HashMap();
    coords.put("latitude", location.getLatitude());
    coords.put("longitude", location.getLongitude());
    coords.put("altitude", location.getAltitude());
    coords.put("accuracy", location.getAccuracy());
    coords.put("altitudeAccuracy", location.getAccuracy());
    coords.put("heading", location.getBearing());
    coords.put("speed", location.getSpeed());

    HashMap position = new HashMap();
    position.put("coords", coords);
    Date date = new Date(location.getTime());
    position.put("timestamp", JSONUtilities.ISO_DATE_FORMAT.format(date));
    return position;
  }

  /**
   * Returns 5 when neither location permission is declared, 0 when it is granted, 1 when the
   * rationale should be shown, and 4 otherwise. For example, with fine declared and denied once,
   * shouldShowRequestPermissionRationale is true, giving 1.
   */
  public final int getPermissionStatus() {
    // The context must be an Activity, or this cast throws ClassCastException.
    Activity activity = (Activity)this.context;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      hasRequestedPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    String permission = getLocationPermission();
    if (null == permission) {
      return 5;
    } else {
      if (PackageManager.PERMISSION_GRANTED
          == ContextCompat.checkSelfPermission(activity, permission)) {
        return 0;
      } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
        return 1;
      } else {
        return 4;
      }
    }
  }

  /**
   * Prefers fine over coarse; returns null when hasRequestedPermission reports neither.
   */
  public final String getLocationPermission() {
    boolean coarse
        = hasRequestedPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
    boolean fine
        = hasRequestedPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    if (fine) {
      return Manifest.permission.ACCESS_FINE_LOCATION;
    } else {
      return coarse ? Manifest.permission.ACCESS_COARSE_LOCATION : null;
    }
  }

  /**
   * コンストラクタ。
   *
   * @param context   Context インスタンス。
   */
  public Geolocation(Context context) {
    super(context);

    Object manager = context.getSystemService(Context.LOCATION_SERVICE);
    if (manager instanceof LocationManager) {
      this.locationManager = (LocationManager)manager;
    }

    // Computed once at construction and shared by the two position methods, which register with
    // these permissions.
    String[] permissions = new String[] { getLocationPermission() };
    // The indices select the GeolocationMethod branch: 3 status, 4 request (the no-arg default), 0
    // getCurrentPosition, 1 watchPosition, 2 clearWatch (the object-arg default).
    registerNoArgMethod("getAuthorizationStatus", new GeolocationMethod(this, 3));
    registerNoArgMethod("requestAuthorization", new GeolocationMethod(this, 4));
    registerObjectArgsMethodWithPermissions("getCurrentPosition",
        new GeolocationMethod(this, 0), permissions);
    registerObjectArgsMethodWithPermissions("watchPosition",
        new GeolocationMethod(this, 1), permissions);
    registerObjectArgsMethod("clearWatch", new GeolocationMethod(this, 2));
  }

  @Override
  public final void onStart() {
    // Cancels any pending newer-SDK one-shot request before stopping the watches.
    if (null != this.cancellationSignal) {
      this.cancellationSignal.cancel();
      this.cancellationSignal = null;
    }
    // stopUpdates() がリストから自身を削除するため末尾から処理する
    int size = this.listeners.size();
    for (int i = size - 1; i >= 0; i--) {
      LocationUpdatesListener listener
          = (LocationUpdatesListener)listeners.get(listeners.keyAt(i));
      if (null != listener) {
        listener.stopUpdates();
      }
    }
    // Clearing after the loop also drops any entries whose value was null and so was skipped.
    listeners.clear();
  }

  @Override
  public final void onStop() {
    // stopUpdates() がリストから自身を削除するため末尾から処理する
    int size = this.listeners.size();
    for (int i = size - 1; i >= 0; i--) {
      LocationUpdatesListener listener
          = (LocationUpdatesListener)listeners.get(listeners.keyAt(i));
      if (null != listener) {
        listener.stopUpdates();
      }
    }
    listeners.clear();
  }

}
