/*
 * Posting this changes one window flag on the activity: true adds it and false clears it. Mode 0
 * casts the activity to BaseActivity, so any other Activity passed with mode 0 throws
 * ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

/**
 * Sets or clears a window flag: FLAG_SECURE for mode 0, FLAG_KEEP_SCREEN_ON otherwise.
 * @hide
 */
public final class WindowFlagRunnable implements Runnable {
    public final int mode;
    public final Activity activity;
    public final boolean enabled;

    public WindowFlagRunnable(Activity activity, boolean enabled, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                Window window = ((BaseActivity) activity).getWindow();
                if (this.enabled) {
                    // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
                    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
                break;
            }
            // Every mode other than 0 toggles FLAG_KEEP_SCREEN_ON on any Activity.
            default: {
                Window window = activity.getWindow();
                if (this.enabled) {
                    // Keeps the screen from turning off while this window is visible.
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                break;
            }
        }
    }
}
