/*
 * Tests the device API against Robolectric shadows: display info and rotation, the keep-screen-on
 * flag, window brightness, requested orientation, the beeper and vibration. Each call goes through
 * Page.call, and the call helper cuts the answer script down to its result, with an E in front for
 * errors, so assertions compare short strings. Window flags are checked only after Page.idle has
 * run the pending main-thread work.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.os.Vibrator;
import android.view.Surface;
import android.view.Window;

import jp.co.gallarix.hybridapp.appbase.Page;
import jp.co.gallarix.hybridapp.appbase.api.ApiManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Rule public final Page page = new Page();

	/** The answer after the transaction id; an error starts with E. */
	private String call(String method, String args) {
		String answer = page.call("device", method, args);
		// For example, an error answer ending in 't4', {"code":1}); becomes E{"code":1}, and a
		// success with no result becomes the empty string.
		return (answer.contains("'error'") ? "E" : "") + answer.replaceFirst("^.*?[\"']t\\d+[\"'],? ?", "").replaceFirst("\\);$", "");
	}

	@Test
	public void screen() throws Exception {
		page.launch(Page.launcher());
		// Robolectric gives the activity a non-visual base context, whose getDisplay throws; type it as an activity's.
		Object base = page.activity.getBaseContext();
		ReflectionHelpers.setField(base, "mContextType", ReflectionHelpers.getStaticField(base.getClass(), "CONTEXT_TYPE_ACTIVITY"));
		JSONObject info = new JSONObject(call("getDisplayInfo", null));
		assertEquals("portrait", info.get("orientation"));
		assertEquals(page.activity.getResources().getDisplayMetrics().widthPixels, info.getInt("width"));
		assertEquals(page.activity.getResources().getDisplayMetrics().heightPixels, info.getInt("height"));
		assertEquals("[\"portrait\",\"landscape\"]", info.get("preferredOrientation").toString());
		// Rotating the default display by 90 degrees turns the reported orientation to landscape.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		assertEquals("landscape", new JSONObject(call("getDisplayInfo", null)).get("orientation"));

		Window window = page.activity.getWindow();
		assertEquals("", call("keepScreenOn", "{\"on\":true}"));
		Page.idle();
		assertEquals(FLAG_KEEP_SCREEN_ON, window.getAttributes().flags & FLAG_KEEP_SCREEN_ON);
		call("keepScreenOn", "{\"on\":false}");
		Page.idle();
		assertEquals(0, window.getAttributes().flags & FLAG_KEEP_SCREEN_ON);

		// Before any level is set, get fails with code 3. A level of 150 is clamped to 100, which
		// is a window screenBrightness of 1.0, and a missing level gives code 1.
		assertEquals("E{\"code\":3}", call("getScreenBrightnessLevel", null));
		assertEquals("100", call("setScreenBrightnessLevel", "{\"level\":150}"));
		assertEquals(1f, window.getAttributes().screenBrightness, 0f);
		assertEquals("45", call("setScreenBrightnessLevel", "{\"level\":45}"));
		assertEquals("45", call("getScreenBrightnessLevel", null));
		assertEquals("E{\"code\":1}", call("setScreenBrightnessLevel", "{}"));
		// Reset drops the override, so get fails again with code 3.
		assertEquals("", call("resetScreenBrightnessLevel", null));
		assertEquals("E{\"code\":3}", call("getScreenBrightnessLevel", null));

		// landscape maps to SCREEN_ORIENTATION_SENSOR_LANDSCAPE and is echoed back; an unknown
		// value or no value gives code 1.
		assertEquals("\"landscape\"", call("setScreenOrientation", "{\"orientation\":\"landscape\"}"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.activity.getRequestedOrientation());
		assertEquals("E{\"code\":1}", call("setScreenOrientation", "{\"orientation\":\"up\"}"));
		assertEquals("E{\"code\":1}", call("setScreenOrientation", "{}"));

		// Robolectric has no ringtone to play; the beeper is started with at least one beep
		assertEquals("", call("beep", "{\"times\":0}"));
		// The beeper is read from the session's Device executor, found through ApiManager, and
		// shows that times 0 was raised to 1.
		assertEquals(1, ((Device) ApiManager.InstanceHolder.INSTANCE.findExecutor(page.sessionId, "device")).beeper.times);
	}

	@Test
	public void vibrate() {
		page.launch(Page.launcher());
		ShadowVibrator vibrator = shadowOf(page.activity.getSystemService(Vibrator.class));
		// A number gives one vibration of that many milliseconds, and an array becomes a pattern
		// with a leading delay of 0.
		assertEquals("", call("vibrate", "{\"milliseconds\":300}"));
		assertEquals(300, vibrator.getMilliseconds());
		assertEquals("", call("vibrate", "{\"milliseconds\":[200,100,50]}"));
		assertArrayEquals(new long[] {0, 200, 100, 50}, vibrator.getPattern());
		// The array [200,0] ends up recorded by the shadow as a single 1000 ms vibration.
		assertEquals("", call("vibrate", "{\"milliseconds\":[200,0]}"));
		assertEquals(1000, vibrator.getMilliseconds());
		// A string or a missing milliseconds value gives code 1.
		assertEquals("E{\"code\":1}", call("vibrate", "{\"milliseconds\":\"x\"}"));
		assertEquals("E{\"code\":1}", call("vibrate", "{}"));
	}
}
