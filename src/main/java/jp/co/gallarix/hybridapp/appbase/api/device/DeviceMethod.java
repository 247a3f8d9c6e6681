/*
 * Implements every Device call in one class. The mode set by the constructor picks a branch in
 * whichever invoke the registration calls. The object-argument invoke handles beep (0),
 * keepScreenOn (2), setScreenBrightnessLevel (4) and vibrate (6), and setScreenOrientation through
 * its default branch. The no-argument invoke handles getDisplayInfo (1) and
 * getScreenBrightnessLevel (3), and resets brightness through its default branch. Window changes
 * are prepared on the calling thread and posted to the UI thread, where a runnable reports
 * success; other branches answer directly. Rejection codes are 1 for bad input, 3 for no
 * brightness override and 5 for a missing vibrator plugin.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.ExecutorService;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.WindowFlagRunnable;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.vibrator.IVibratorPlugin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both callback interfaces are implemented so one class serves either kind of registration; the
 * registration decides which invoke runs.
 */
public final class DeviceMethod implements ApiExecutor.ObjectArgsMethod,ApiExecutor.NoArgMethod{

	/**
	 * Must match a case in the invoke that the registration calls, since unmatched modes silently
	 * take that switch's default branch.
	 */
	public final int mode;
	public final Device device; 
	
	public DeviceMethod(Device device,int mode) {
		this.mode = mode;
		this.device = device;
	}
	
	@Override
	public void invoke(@NonNull String callbackId, @NonNull JSONObject data) {
        Device device = this.device;

        switch (this.mode) {
        // Any previous beep is stopped first, so at most one Beeper is held at a time.
        case 0:
        {
            // stop beeper
            Device.Beeper running = device.beeper;

            if (running != null) {
                ExecutorService executor = running.executor;

                if (!executor.isShutdown()) {
                    executor.shutdown();
                }

                device.beeper = null;
            }

            // start beeper
            try {
                // times is at least 1, so 0 or -2 become 1 and 3 stays 3. A missing or non-integer
                // times throws before the new Beeper is created, so no beep starts.
                int times = Math.max(data.getInt("times"), 1);
                Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone ringtone = RingtoneManager.getRingtone(device.context.getApplicationContext(), uri);

                Device.Beeper beeper = new Device.Beeper(ringtone, times);
                // The field is set before execute so that shutdown, onStop or a later beep can
                // always find and stop this sequence.
                device.beeper = beeper;
                beeper.executor.execute(beeper);

            } catch (JSONException ignored) {
            }

            // Success is reported even when times was invalid and nothing plays.
            device.invokeSuccessCallback(callbackId);
            return;
        }

        // A missing or non-boolean "on" skips the window change but still reports success;
        // otherwise a WindowFlagRunnable carrying the flag runs on the UI thread.
        case 2:
        {
            boolean on;

            try {
                on = data.getBoolean("on");

                Activity activity = (Activity) device.context;

                activity.runOnUiThread(new WindowFlagRunnable(activity, on, 1));

            } catch (JSONException ignored) {
                // do nothing
            }

            device.invokeSuccessCallback(callbackId);
            return;
        }

        case 4:
        {
            try {
                // level is clamped to 1..100
                int level = Math.min(Math.max(data.getInt("level"), 1), 100);
                Activity activity = (Activity) device.context;
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // The clamped level becomes a 0.01 to 1.0 fraction: 40 gives 0.4f, and 0, raised
                // to 1 by the clamp, gives 0.01f.
                params.screenBrightness = level / 100.0f;
                // The window runnable applies the params on the UI thread and returns the clamped
                // level, so a request for 250 reports 100. A missing level is rejected with code 1
                // instead.
                activity.runOnUiThread(new DeviceOrientationTask(device, window, params, callbackId, level));

            } catch (JSONException ignored) {
                device.rejectWithCode(1, callbackId);
            }

            return;
        }

        case 6:
        {
            long milliseconds = 0;
            long[] vibrations = null;
            Object milliObj;

            // no check (vibration is object or integer)
            try {
                milliObj = data.get("milliseconds");

                // A JSON integer can arrive as Integer or Long depending on its size; both give a
                // single duration. A Double or a String takes the reject branch.
                if (milliObj instanceof Integer) {
                    milliseconds = ((Integer) milliObj).intValue();

                } else if (milliObj instanceof Long) {
                    milliseconds = (long) milliObj;

                } else if (milliObj instanceof JSONArray) {
                    JSONArray vibrationArray = (JSONArray) milliObj;
                    int len = vibrationArray.length();
                    // The pattern gets a fixed 0 in front and the input values shifted by one:
                    // [200,100,300] becomes [0,200,100,300]. An empty array gives [0] and still
                    // counts as valid.
                    long[] pattern = new long[len + 1];
                    boolean valid = true;

                    pattern[0] = 0;

                    for (int i = 0; i < len; i++) {
                        long vibration = vibrationArray.getLong(i);

                        // One non-positive entry discards the whole pattern, so [200,0] leaves
                        // vibrations null and falls back to a single 1000 ms vibration. A
                        // non-numeric entry throws in getLong and is rejected with code 1.
                        if (0 >= vibration) {
                            // illegal value: the pattern is not used
                            valid = false;
                            break;

                        } else {
                            pattern[i + 1] = vibration;
                        }
                    }

                    if (valid) {
                        vibrations = pattern;
                    }

                    // 1000 is set for every array but is used only when the pattern was discarded.
                    milliseconds = 1000;

                } else {
                    // illegal action
                    device.rejectWithCode(1, callbackId);
                    return;
                }

            } catch (JSONException ignored) {
                // illegal action
                device.rejectWithCode(1, callbackId);
                return;
            }

            // get vibrator plugin
            IPluginBase plugin = PluginManager.getInstance().getPlugin("vibrator");

            // The instanceof test also fails for a null plugin, so a missing or wrong plugin gives
            // code 5 and no vibration.
            if (plugin instanceof IVibratorPlugin) {
                IVibratorPlugin vibratorPlugin = (IVibratorPlugin) plugin;
                Context context = device.context;

                if (vibrations == null) {
                    vibratorPlugin.vibrate(context, milliseconds);

                } else {
                    vibratorPlugin.vibratePattern(context, vibrations);
                }

                device.invokeSuccessCallback(callbackId);

            } else {
                // vibrator plugin not found
                device.rejectWithCode(5, callbackId);
            }

            return;
        }

        default:
        {
            String sOrientation;

            try {
                // An absent orientation ends in NoSuchElementException and is rejected with code
                // 1.
                sOrientation = JSONUtilities.readOptionalString("orientation", data).get();

            } catch (JSONException | NoSuchElementException ignored) {
                // illegal orientation
                device.rejectWithCode(1, callbackId);
                return;
            }

            // The string switch is case-sensitive, so "Portrait" is rejected with code 1.
            int iOrientation;

            // check orientation
            switch (sOrientation) {
            case "portrait":
                // SCREEN_ORIENTATION_SENSOR_PORTRAIT
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;

            case "landscape":
                // SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;

            case "unspecified":
                // SCREEN_ORIENTATION_SENSOR
                iOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;

            default:
                // illegal orientation
                device.rejectWithCode(1, callbackId);
                return;
            }

            Activity activity = (Activity) device.context;
            // The requested orientation is applied on the UI thread, and the original string, such
            // as "landscape", is returned as the success value.
            activity.runOnUiThread(new DeviceOrientationTask(device, activity, iOrientation, callbackId, sOrientation));
            return;
        }
        }
	}

	@Override
	public void invoke(@NonNull String callbackId) {
		Device device = this.device; 
		
		switch(this.mode) {
        // Builds a map with orientation, pixel width and height, density and a fixed
        // preferredOrientation list, and returns it in one success callback.
        case 1:{
            HashMap<String, Object> val = new HashMap<String, Object>();

            // get orientation
            String orientation;
            Activity activity = (Activity) device.context;
            Resources r = activity.getResources();

            Display display;

            // From API level 30 the Activity's own display is used; older versions read the
            // default display from the WindowManager.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = activity.getDisplay();
            } else {
                display = activity.getWindowManager().getDefaultDisplay();
            }

            if (display == null) {
                orientation = "unspecified";
            } else {
                // Rotations 0 and 180 report "portrait", 90 and 270 report "landscape", and any
                // other value, like a null display, reports "unspecified".
                switch (display.getRotation()) {
                    case Surface.ROTATION_0:
                        orientation = "portrait";
                        break;

                    case Surface.ROTATION_180:
                        orientation = "portrait";
                        break;

                    case Surface.ROTATION_90:
                        orientation = "landscape";
                        break;

                    case Surface.ROTATION_270:
                        orientation = "landscape";
                        break;

                    default:
                        orientation = "unspecified";
                        break;
                }
            }

            val.put("orientation", orientation);

            // The size comes from the Resources display metrics in pixels, and density is their
            // scale factor.
            DisplayMetrics dm = r.getDisplayMetrics();
            val.put("width", dm.widthPixels);
            val.put("height", dm.heightPixels);
            val.put("density", dm.density);

            // preferredOrientation
            List<String> orientations = new ArrayList<>();
            orientations.add("portrait");
            orientations.add("landscape");
            val.put("preferredOrientation", orientations);

            // success callback
            device.invokeSuccessCallback(callbackId, val);
            return;
        }

        case 3:{
            float fScreenBrightness;
            // A negative value, such as BRIGHTNESS_OVERRIDE_NONE, means no override is set and is
            // rejected with code 3. Otherwise the 0 to 1 fraction becomes a percentage: 0.4f gives
            // 40 and 0.005f rounds to 1.
            if (0.0f <= (fScreenBrightness = ((Activity) device.context).getWindow().getAttributes().screenBrightness)) {
                device.invokeSuccessCallback(callbackId, Math.round(fScreenBrightness * 100f));
            } else {
                device.rejectWithCode(3, callbackId);
            }
            return;
        }
        // Mode 5 clears the override. DeviceDeferredTask mode 0 applies the params on the UI
        // thread and reports success with no value.
        default:{
             Activity activity = (Activity) device.context;
             Window window = activity.getWindow();
             WindowManager.LayoutParams params = window.getAttributes();
             params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
             activity.runOnUiThread(new DeviceDeferredTask(device, window, params, callbackId,0));
             return;
        }
		}
	}
}
