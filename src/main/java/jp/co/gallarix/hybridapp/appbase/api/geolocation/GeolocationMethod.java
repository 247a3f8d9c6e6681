/*
 * Carries out each geolocation call from JS, with the index fixed at registration choosing the
 * branch. The no-argument invoke handles 3 (report status) and otherwise requests authorization.
 * The object-argument invoke handles 0 (getCurrentPosition), 1 (watchPosition) and otherwise
 * clearWatch. Every branch works on the owning Geolocation's locationManager, listeners and
 * cancellationSignal, and answers through its invokeSuccessCallback and rejectWithCode. Checks run
 * in a fixed order: argument parsing and range checks reject with 1, permission with 1000, and a
 * disabled location setting or provider with 1001. Only then does the code choose between the SDK
 * S and older paths.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.Manifest;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Looper;

import java.lang.ref.Reference;
import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

import callbacksupport.PermissionsResultHandler;
import androidx.core.location.LocationManagerCompat;

public final class GeolocationMethod implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {

  public final Geolocation geolocation;
  /**
   * Selects the branch in both invoke methods; see the indices registered in Geolocation.
   */
  public final int index;

  public GeolocationMethod(Geolocation geolocation, int index) {
    this.index = index;
    this.geolocation = geolocation;
  }

  @Override
  public void invoke(String callbackId) {
    switch (this.index) {
      case 3:
        this.geolocation.invokeSuccessCallback(callbackId,
            this.geolocation.getPermissionStatus());
        break;
      default: {
          // Only status 4 triggers a system permission prompt; the answer is handed to the
          // LocationPermissionCallback built below rather than returned here.
          int status = this.geolocation.getPermissionStatus();
          if (4 == status) {
            String permission = this.geolocation.getLocationPermission();
            if (null != permission) {
              String[] permissions = {
                  permission
              };
              LocationPermissionCallback callback
                  = new LocationPermissionCallback(this.geolocation, permission, callbackId, 0);
              Reference bridgeReference = this.geolocation.bridgeRef;
              if (null == bridgeReference) {
                break;
              }
              ApiBridge bridge = (ApiBridge) bridgeReference.get();
              if (null == bridge) {
                break;
              }
              bridge.requestPermissions(permissions, new PermissionsResultHandler(5, callback));
              break;
            }
          }
          // Status 0 resolves at once, and any other status, such as 1 or 5, is rejected with 1000
          // without prompting.
          if (0 == status) {
            this.geolocation.invokeSuccessCallback(callbackId);
          } else {
            this.geolocation.rejectWithCode(1000, callbackId);
          }
        }
    }
  }

  @Override
  public void invoke(String callbackId, JSONObject parameters) {
    switch (this.index) {
      case 0: {
          boolean enableHighAccuracy;
          long timeout;
          long maximumAge;
          try {
            // Defaults: no high accuracy, and Long.MAX_VALUE for timeout and maximumAge, meaning
            // no limit. A present value of the wrong type raises JSONException, which leads to
            // code 1.
            enableHighAccuracy = JSONUtilities.readBooleanOrDefault(
                parameters, "enableHighAccuracy", false).get();
            timeout = JSONUtilities.readLongOrDefault(
                parameters, "timeout", Long.MAX_VALUE).get();
            maximumAge = JSONUtilities.readLongOrDefault(
                parameters, "maximumAge", Long.MAX_VALUE).get();
          } catch (JSONException | NoSuchElementException e) {
            this.geolocation.rejectWithCode(1, callbackId);
            break;
          }

          // Zero is accepted here, unlike watchPosition; only negative values are rejected with
          // code 1.
          if (0 > timeout || 0 > maximumAge) {
            this.geolocation.rejectWithCode(1, callbackId);
            break;
          }

          int permissionStatus = this.geolocation.getPermissionStatus();
          if (0 != permissionStatus) {
            this.geolocation.rejectWithCode(1000, callbackId);
            break;
          }
          LocationManager locationManager = this.geolocation.locationManager;
          // Checks the device-wide location setting before any provider is chosen.
          if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            this.geolocation.rejectWithCode(1001, callbackId);
          } else {
            // High accuracy is honoured only when the fine permission is declared, even if JS asks
            // for it.
            boolean accurate = this.geolocation.hasRequestedPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              String providerName;
              // Provider preference is fused, then GPS, then network; if none is enabled the call
              // is rejected with 1001.
              if (locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                providerName = LocationManager.FUSED_PROVIDER;
              } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providerName = LocationManager.GPS_PROVIDER;
              } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providerName = LocationManager.NETWORK_PROVIDER;
              } else {
                this.geolocation.rejectWithCode(1001, callbackId);
                break;
              }
              CurrentLocationCallback callback = new CurrentLocationCallback(
                  this.geolocation, callbackId);
              // Only one one-shot request is kept pending: an earlier one is cancelled before its
              // signal is replaced.
              if (null != this.geolocation.cancellationSignal) {
                this.geolocation.cancellationSignal.cancel();
              }
              this.geolocation.cancellationSignal
                  = new CancellationSignal();
              try {
                // High accuracy requires both the flag and a declared fine permission.
                int quality = enableHighAccuracy && accurate
                    ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
                // The timeout becomes the request duration, and results are delivered on the main
                // executor to CurrentLocationCallback with this callbackId.
                locationManager.getCurrentLocation(providerName,
                    new LocationRequest.Builder(0L).setQuality(quality).setDurationMillis(timeout).build(),
                    this.geolocation.cancellationSignal,
                    this.geolocation.context.getMainExecutor(),
                    callback);
              } catch (SecurityException e) {
                this.geolocation.rejectWithCode(1000, callbackId);
              }

            } else {
              Criteria criteria = new Criteria();
              if (enableHighAccuracy && accurate) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
              } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
              }
              // Speed, bearing and altitude are required, and cost is allowed, in both accuracy
              // modes.
              criteria.setSpeedRequired(true);
              criteria.setBearingRequired(true);
              criteria.setAltitudeRequired(true);
              criteria.setCostAllowed(true);

              try {
                // The main looper is used both to deliver the fix and to run the timeout.
                Looper looper = Looper.getMainLooper();
                LocationListener listener = this.geolocation.new SingleUpdateListener(
                    callbackId, looper, timeout);
                this.geolocation.locationManager.requestSingleUpdate(criteria, listener, looper);
              } catch (SecurityException e) {
                this.geolocation.rejectWithCode(1000, callbackId);
              }
            }
          }
        }
        break;
      case 1: {
          Integer watchId;
          boolean enableHighAccuracy;
          long timeout;
          long maximumAge;
          long interval;
          double distance;
          try {
            // The caller chooses the watchId; it is required, so a missing value throws
            // NoSuchElementException and leads to code 1.
            watchId = JSONUtilities.readOptionalInt(
                "watchId", parameters).get();
            enableHighAccuracy = JSONUtilities.readBooleanOrDefault(
                parameters, "enableHighAccuracy", false).get();
            timeout = JSONUtilities.readLongOrDefault(
                parameters, "timeout", Long.MAX_VALUE).get();
            maximumAge = JSONUtilities.readLongOrDefault(
                parameters, "maximumAge", Long.MAX_VALUE).get();
            // Defaults: a 30000 ms interval and a 0 m minimum distance, so any movement qualifies.
            interval = JSONUtilities.readLongOrDefault(
                parameters, "interval", 30000L).get();
            distance = JSONUtilities.readDoubleOrDefault(
                parameters, "distance", 0D).get();
          } catch (JSONException | NoSuchElementException e) {
            this.geolocation.rejectWithCode(1, callbackId);
            break;
          }

          // Here timeout and interval must be strictly positive, while maximumAge, distance and
          // watchId may be zero. For example, interval 0 or timeout 0 is rejected with 1.
          if (0 >= timeout || 0 > maximumAge
              || 0 >= interval || 0D > distance || 0 > watchId) {
            this.geolocation.rejectWithCode(1, callbackId);
            break;
          }
          int permissionStatus = this.geolocation.getPermissionStatus();
          if (0 != permissionStatus) {
            this.geolocation.rejectWithCode(1000, callbackId);
            break;
          }
          LocationManager locationManager = this.geolocation.locationManager;
          if (!LocationManagerCompat.isLocationEnabled(locationManager)) {
            this.geolocation.rejectWithCode(1001, callbackId);
          } else {
            boolean accurate = this.geolocation.hasRequestedPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);
            // A watch already running under this watchId is stopped before it is replaced.
            Geolocation.LocationUpdatesListener previous
                = (Geolocation.LocationUpdatesListener) this.geolocation.listeners.get(watchId);
            if (null != previous) {
              previous.stopUpdates();
            }
            Looper mainLooper = Looper.getMainLooper();
            // The listener's timeout starts counting as soon as it is constructed here.
            LocationListener listener = this.geolocation.new LocationUpdatesListener(callbackId,
                watchId, mainLooper, timeout);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
              String providerName;
              if (locationManager.isProviderEnabled(LocationManager.FUSED_PROVIDER)) {
                providerName = LocationManager.FUSED_PROVIDER;
              } else if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providerName = LocationManager.GPS_PROVIDER;
              } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providerName = LocationManager.NETWORK_PROVIDER;
              } else {
                this.geolocation.rejectWithCode(1001, callbackId);
                break;
              }

              int quality = enableHighAccuracy && accurate
                  ? LocationRequest.QUALITY_HIGH_ACCURACY : LocationRequest.QUALITY_BALANCED_POWER_ACCURACY;
              // The distance is narrowed to float for the request; updates arrive on the main
              // executor.
              locationManager.requestLocationUpdates(providerName,
                  new LocationRequest.Builder(interval).setQuality(quality)
                      .setMinUpdateDistanceMeters((float) distance).build(),
                  this.geolocation.context.getMainExecutor(),
                  listener);
              // The watch is stored and JS receives its watchId only after registration.
              this.geolocation.listeners.put(watchId, listener);
              this.geolocation.invokeSuccessCallback(callbackId, watchId);

            } else {
              Criteria criteria = new Criteria();
              if (enableHighAccuracy && accurate) {
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                criteria.setPowerRequirement(Criteria.POWER_HIGH);
              } else {
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
              }
              criteria.setSpeedRequired(true);
              criteria.setBearingRequired(true);
              criteria.setAltitudeRequired(true);
              criteria.setCostAllowed(true);

              try {
                // SDK versions below S take interval and distance directly, with the criteria, and
                // deliver updates on the main looper.
                this.geolocation.locationManager.requestLocationUpdates(
                    interval, (float) distance, criteria, listener, mainLooper);
                this.geolocation.listeners.put(watchId, listener);
                this.geolocation.invokeSuccessCallback(callbackId, watchId);
              } catch (SecurityException e) {
                this.geolocation.rejectWithCode(1000, callbackId);
              }
            }
          }
        }
        break;
      default: {
          int watchId;
          try {
            // A missing, negative or unknown watchId is rejected with code 1. Otherwise
            // stopUpdates removes the entry and reports "onWatchStop".
            watchId = JSONUtilities.readOptionalInt("watchId", parameters).get();
          } catch (JSONException | NoSuchElementException e) {
            this.geolocation.rejectWithCode(1, callbackId);
            break;
          }
          if (0 > watchId) {
            this.geolocation.rejectWithCode(1, callbackId);
          } else {
            Geolocation.LocationUpdatesListener listener
                = (Geolocation.LocationUpdatesListener) this.geolocation.listeners.get(watchId);
            if (null == listener) {
              this.geolocation.rejectWithCode(1, callbackId);
            } else {
              listener.stopUpdates();
            }
          }
        }
    }
  }
}
