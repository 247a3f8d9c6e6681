/*
 * Exposes the device namespace: eight names, each mapped to a DeviceMethod by mode number. The
 * executor holds the currently running Beeper so that a new beep, shutdown or onStop can stop it.
 * shutdown and onStop tear down in the same way: they stop the beeper, clear the field, and reset
 * the brightness override to BRIGHTNESS_OVERRIDE_NONE on the UI thread. Beeper plays a ringtone a
 * set number of times on its own single-thread executor. It polls every 100 ms and stops early
 * once that executor is shut down.
 */
package jp.co.gallarix.hybridapp.appbase.api.device;

import tasks.WindowAttributesRunnable;

import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

public final class Device extends ApiExecutor {
    /**
     * Null when no beep is running; DeviceMethod mode 0 replaces it, and the teardown methods
     * clear it.
     */
    @Nullable
    public Beeper beeper = null;

    public Device(@NonNull Context context) {
        super(context);

        // Mode numbers follow DeviceMethod's switches, not registration order. No-arg modes 1, 3
        // and 5 go to the no-arg invoke, where 5 takes the default branch. Object modes 0, 2, 4, 6
        // and 7 go to the object invoke, where 7 takes the default branch.
        registerNoArgMethod("getDisplayInfo", new DeviceMethod(this, 1));
        registerObjectArgsMethod("keepScreenOn", new DeviceMethod(this, 2));
        registerNoArgMethod("getScreenBrightnessLevel", new DeviceMethod(this, 3));
        registerObjectArgsMethod("setScreenBrightnessLevel", new DeviceMethod(this, 4));
        registerNoArgMethod("resetScreenBrightnessLevel", new DeviceMethod(this, 5));
        registerObjectArgsMethod("beep", new DeviceMethod(this, 0));
        registerObjectArgsMethod("vibrate", new DeviceMethod(this, 6));
        registerObjectArgsMethod("setScreenOrientation", new DeviceMethod(this, 7));
    }

    @Override
    public final void shutdown() {
        // stop beeper
        Beeper b = this.beeper;

        if (b != null) {
            ExecutorService executor = b.executor;

            // Shutting the executor down stops the beep loop, which checks isShutdown between
            // plays and every 100 ms while playing.
            if (!executor.isShutdown()) {
                executor.shutdown();
            }

            this.beeper = null;
        }

        // The context must be an Activity, or this cast fails.
        Activity activity = (Activity) this.context;
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // BRIGHTNESS_OVERRIDE_NONE drops any level set by setScreenBrightnessLevel, so the system
        // brightness applies again.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.runOnUiThread(new WindowAttributesRunnable(window, 6, params));
    }

    /**
     * Same teardown as shutdown(), applied when the contents fragment pauses (ApiBridge.pauseAll).
     */
    @Override
    public final void onStop() {
        // stop beeper
        Beeper b = this.beeper;

        if (b != null) {
            ExecutorService executor = b.executor;

            if (!executor.isShutdown()) {
                executor.shutdown();
            }

            this.beeper = null;
        }

        Activity activity = (Activity) this.context;
        Window window = activity.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        activity.runOnUiThread(new WindowAttributesRunnable(window, 6, params));
    }

    /**
     * Runs once on its own executor; the executor's shutdown state doubles as the stop signal
     * shared with Device and DeviceMethod.
     */
    public static class Beeper implements Runnable {
        public final Ringtone ringtone;
        public final int times;
        public final ExecutorService executor = Executors.newSingleThreadExecutor();

        public Beeper(@NonNull Ringtone ringtone, int times) {
            this.ringtone = ringtone;
            this.times = times;
        }

        @Override
        public final void run() {
            int n = 0;
            ExecutorService e = this.executor;

            // For example, times 3 plays the ringtone three times in sequence, each waiting until
            // playback ends, unless the executor is shut down first.
            for (; n < this.times && !e.isShutdown(); n++) {
                Ringtone r = this.ringtone;
                r.play();

                // 再生終了まで待つ(ただし，stopされたら終了)
                while (r.isPlaying() && !e.isShutdown()) {
                    try {
                        Thread.sleep(100);

                    } catch (InterruptedException ex) {
                        // do nothing
                    }
                }
            }

            // After a normal finish the executor is shut down so its thread can end; the check
            // avoids a second shutdown when a stop already happened.
            if (!e.isShutdown()) {
                e.shutdown();
            }
        }
    }
}
