/*
 * Tests the permission flow of the geolocation API and how it delivers positions. Calls go either
 * through page.call, which gets an answer at once, or through start under an x-prefixed
 * transaction id. That lets the test answer the fine-location permission request, or feed
 * locations, before it looks for the answer script. Locations come from ShadowLocationManager, and
 * timeouts are reached by advancing main-looper time.
 */
package jp.co.gallarix.hybridapp.appbase.api.geolocation;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.os.Looper;

import java.time.Duration;

import jp.co.gallarix.hybridapp.appbase.Page;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GeolocationTest {
	@Rule public final Page page = new Page();
	/**
	 * The last permission request answered, null before the first, so answerPermission can wait
	 * for a newer one.
	 */
	private ShadowActivity.PermissionsRequest request;

	/** The answer after the transaction id; an error starts with E. */
	private static String result(String answer) {
		// Handles both the t ids from page.call and the x ids from start; for example, an error
		// ending in 'x5', {"code":1000}); becomes E{"code":1000}.
		return (answer.contains("'error'") ? "E" : "") + answer.replaceFirst("^.*?[\"'][tx]\\d+[\"'],? ?", "").replaceFirst("\\);$", "");
	}

	private String call(String method, String args) {
		return result(page.call("geolocation", method, args));
	}

	/** Invokes without waiting for the answer; the index of the next script is the transaction id. */
	private int start(String method, String args) {
		// Page.idle after the call lets posted work run, so a permission request or location
		// listener is in place before the test goes on.
		int from = page.scriptCount();
		Page.onBridgeThread(() -> {
			page.bridge.invokeApi("{\"sessionId\":\"" + page.sessionId + "\",\"instanceId\":\"geolocation\",\"methodName\":\"" + method
					+ "\",\"transactionId\":\"x" + from + "\",\"args\":" + args + "}");
			return null;
		});
		Page.idle();
		return from;
	}

	private String answer(int from, String text) {
		// Matches the id in either quote style and can also require some text, as 1002 does to
		// pick a watch's timeout error over its earlier success answer.
		return result(page.script(from, s -> (s.contains("x" + from + "'") || s.contains("x" + from + "\"")) && s.contains(text)));
	}

	private void answerPermission(boolean granted) {
		// The check compares by identity with the previous request, so it waits until the API has
		// asked again.
		Page.waitUntil(() -> shadowOf(page.activity).getLastRequestedPermission() != request);
		request = shadowOf(page.activity).getLastRequestedPermission();
		assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		if (granted) {
			// Granting on the application makes later permission checks pass; a denial leaves the
			// permission ungranted.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		}
		// as the system's dispatch does, end the pending request before answering
		ReflectionHelpers.setField(page.activity, "mHasCurrentPermissionsRequest", false);
		page.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
	}

	@Test
	public void authorization() {
		page.launch(Page.launcher());
		// The status starts at 4; it is 1 once the rationale flag is set, 0 after a grant, and 5
		// when the package declares no permissions.
		assertEquals("4", call("getAuthorizationStatus", null));
		int t = start("requestAuthorization", null);
		answerPermission(false);
		assertEquals("E{\"code\":1000}", answer(t, ""));
		// getCurrentPosition also asks for the permission first and fails with the same 1000 when
		// it is denied.
		t = start("getCurrentPosition", "{\"timeout\":1000}");
		answerPermission(false);
		assertEquals("E{\"code\":1000}", answer(t, ""));

		PackageManager packageManager = page.activity.getPackageManager();
		shadowOf(packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		assertEquals("1", call("getAuthorizationStatus", null));
		// With the rationale flag set, requestAuthorization answers with 1000 straight away, with
		// no permission request to answer.
		assertEquals("E{\"code\":1000}", call("requestAuthorization", null));
		shadowOf(packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);

		t = start("requestAuthorization", null);
		answerPermission(true);
		assertEquals("", answer(t, ""));
		assertEquals("0", call("getAuthorizationStatus", null));
		// Once the permission is granted, requestAuthorization succeeds without asking again.
		assertEquals("", call("requestAuthorization", null));
		shadowOf(packageManager).getInternalMutablePackageInfo(page.activity.getPackageName()).requestedPermissions = new String[0];
		assertEquals("5", call("getAuthorizationStatus", null));
	}

	@Test
	public void position() {
		page.launch(Page.launcher());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
		ShadowLocationManager manager = shadowOf(page.activity.getSystemService(LocationManager.class));
		manager.setLocationEnabled(false);
		// Location turned off gives 1001, and a negative timeout gives 1.
		assertEquals("E{\"code\":1001}", call("getCurrentPosition", "{\"timeout\":1000}"));
		manager.setLocationEnabled(true);
		assertEquals("E{\"code\":1}", call("getCurrentPosition", "{\"timeout\":-1}"));
		int t = start("getCurrentPosition", "{\"timeout\":100}");
		// Main-looper time is advanced well past the 100 ms timeout, which answers 1002.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("E{\"code\":1002}", answer(t, ""));

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(35.5);
		location.setLongitude(139.25);
		// The setTime milliseconds come back formatted as the timestamp string in coords, and the
		// fields that were not set are reported as 0.
		location.setTime(1700000000000L);
		String coords = "{\"coords\":{\"altitude\":0,\"heading\":0,\"latitude\":35.5,\"accuracy\":0,\"altitudeAccuracy\":0,\"speed\":0,"
				+ "\"longitude\":139.25},\"timestamp\":\"2023-11-14T22:13:20.000+0000\"}";
		// without a timeout the request waits for the position
		t = start("getCurrentPosition", "{\"enableHighAccuracy\":true}");
		manager.simulateLocation(location);
		assertEquals(coords, answer(t, ""));

		// watchPosition answers with its watchId and registers a GPS request with the given
		// interval and minimum distance.
		assertEquals("1", call("watchPosition", "{\"watchId\":1,\"interval\":5000,\"distance\":10}"));
		LocationRequest watch = manager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals("5000 10.0", watch.getIntervalMillis() + " " + watch.getMinUpdateDistanceMeters());
		t = page.scriptCount();
		manager.simulateLocation(location);
		assertTrue(page.script(t, s -> s.contains("\"onWatchPosition\", {\"watchId\":1,\"position\":" + coords + "}")) != null);
		// clearWatch leads to an onWatchStop event; clearing the same watch again, or watching
		// without an id, gives 1.
		t = start("clearWatch", "{\"watchId\":1}");
		page.script(t, s -> s.contains("\"onWatchStop\", {\"watchId\":1}"));
		assertEquals("E{\"code\":1}", call("clearWatch", "{\"watchId\":1}"));
		assertEquals("E{\"code\":1}", call("watchPosition", "{}"));

		// A watch with a timeout first answers its id; 200 ms of looper time later, past the 100
		// ms timeout, the same transaction gets a 1002 error and an onWatchStop event follows.
		t = start("watchPosition", "{\"watchId\":2,\"timeout\":100}");
		assertEquals("2", answer(t, ""));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("E{\"code\":1002}", answer(t, "1002"));
		page.script(t, s -> s.contains("\"onWatchStop\", {\"watchId\":2}"));
	}
}
