package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;
import android.os.Bundle;

/**
 * Extras helper for Bundle.
 */
public abstract class BundleExtras {
    /**
     * Returns URL of notification clicked.
     * @param bundle The bundle.
     * @return URL of notification clicked.
     */
    public static Object getNotificationClickUrl(Bundle bundle) {
        // This typed getParcelable overload needs API level 33 or higher. It returns null if the
        // key is absent or holds another type.
        return bundle.getParcelable("native_notification_click_url", Uri.class);
    }

    /**
     * Returns the web view option stored in the bundle.
     * @param bundle The bundle.
     * @return The web view option.
     */
    public static Object getWebViewOption(Bundle bundle) {
        // The key must match whatever stored the option, and a value of a different class yields
        // null.
        return bundle.getParcelable("BUNDLE_KEY_WEBVIEW_OPTION", ContentsWebViewOption.class);
    }
}
