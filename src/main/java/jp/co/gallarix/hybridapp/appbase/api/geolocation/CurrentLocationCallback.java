package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import android.location.Location;

import java.util.function.Consumer;

/**
 * Receives the single fix of LocationManager.getCurrentLocation (SDK 31 and later). The platform
 * hands over null when no fix could be had in time, which rejects with the timeout code 1002.
 */
public final class CurrentLocationCallback implements Consumer<Location> {

  /**
   * The call's id, so that the single answer reaches the page's matching callback.
   */
  public final Geolocation geolocation;
  public final String callbackId;

  public CurrentLocationCallback(Geolocation geolocation, String callbackId) {
    this.geolocation = geolocation;
    this.callbackId = callbackId;
  }

  /**
   * The platform calls this once per request, so callbackId is answered exactly once: null rejects
   * and a fix succeeds.
   */
  @Override
  public final void accept(Location location) {
    if (null == location) {
      this.geolocation.rejectWithCode(1002, this.callbackId);
    } else {
      this.geolocation.invokeSuccessCallback(this.callbackId, Geolocation.locationToMap(location));
    }
  }
}
