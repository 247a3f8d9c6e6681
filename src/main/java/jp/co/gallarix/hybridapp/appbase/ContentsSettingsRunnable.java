/*
 * Applies display settings for one page when run. It sets an optional text zoom on the WebView,
 * the system bar style for the URL and the requested screen orientation, and then hands the secure
 * flag to a WindowFlagRunnable on the UI thread.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.webkit.WebView;

public final class ContentsSettingsRunnable implements Runnable {
    public final Integer zoomLevel;
    public final String url;
    public final boolean secure;
    public final int orientation;
    public final BaseActivity activity;
    public final WebView webView;

    public ContentsSettingsRunnable(Integer zoomLevel, WebView webView, BaseActivity activity, String url, int orientation, boolean secure) {
        this.zoomLevel = zoomLevel;
        this.webView = webView;
        this.activity = activity;
        this.url = url;
        this.orientation = orientation;
        this.secure = secure;
    }

    @Override
    public final void run() {
        // A null zoomLevel leaves the WebView's current text zoom unchanged.
        if (this.zoomLevel != null) {
            this.webView.getSettings().setTextZoom(this.zoomLevel.intValue());
        }
        this.activity.applySystemBarStyle(this.url);
        this.activity.setRequestedOrientation(this.orientation);
        // runOnUiThread runs the task at once when already on the UI thread, and otherwise posts
        // it to the UI thread's queue.
        this.activity.runOnUiThread(new WindowFlagRunnable(this.activity, this.secure, 0));
    }
}
