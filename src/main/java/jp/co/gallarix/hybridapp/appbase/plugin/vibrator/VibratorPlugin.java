/*
 * Runs vibrations for the device API: either a single buzz of a given length, or an off/on pattern
 * played once. Each call looks up the Vibrator from the caller's Context, and the lifecycle hooks
 * do nothing, so no state is kept between calls.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;

/**
 * Vibrates through the platform Vibrator.
 */
public class VibratorPlugin implements IVibratorPlugin {
    public VibratorPlugin() {
    }

    @Override
    public final void onCreate(BaseApplication application) {
    }

    @Override
    public final void onDestroy(BaseApplication application) {
    }

    @Override
    public final void onApplicationTrimMemory(BaseApplication application, int level) {
    }

    @Override
    public final void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // API 26 and up take a VibrationEffect at the default amplitude; older versions use the
        // plain millisecond overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    @Override
    public final void vibratePattern(Context context, long[] pattern) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // -1: the pattern is played once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
        } else {
            vibrator.vibrate(pattern, -1);
        }
    }
}
