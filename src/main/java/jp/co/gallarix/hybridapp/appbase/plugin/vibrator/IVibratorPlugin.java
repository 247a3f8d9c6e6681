package jp.co.gallarix.hybridapp.appbase.plugin.vibrator;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;

/**
 * Plugin registered as "vibrator", used by the device API.
 */
public interface IVibratorPlugin extends IPluginBase {
    /**
     * From API 26, a duration of zero or less throws IllegalArgumentException.
     */
    void vibrate(Context context, long milliseconds);

    /**
     * The pattern alternates off and on times in milliseconds, starting with an off time.
     */
    void vibratePattern(Context context, long[] pattern);
}
