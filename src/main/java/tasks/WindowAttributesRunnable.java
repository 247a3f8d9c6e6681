package tasks;

import android.view.Window;
import android.view.WindowManager;

/**
 * Applies window attributes; posted to the UI thread by its callers.
 */
public final class WindowAttributesRunnable implements Runnable {
    public final Window window;
    public final WindowManager.LayoutParams params;

    public WindowAttributesRunnable(Window window, int mode, WindowManager.LayoutParams params) {
        this.window = window;
        this.params = params;
    }

    @Override
    public final void run() {
        // Run on the UI thread only, since setAttributes lays out the window's views again.
        this.window.setAttributes(this.params);
    }
}
