package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

/**
 * Passes the result of the WebViewActivity (mode 0) or Custom Tabs (other modes) opened for a
 * popup window on to ApiBridge.onWebViewClosed.
 * @hide
 */
public final class PopupWindowResultHandler implements ContentsFragment.OnActivityResultHandler {
    /**
     * The operation that this handler performs.
     */
    public final int mode;

    /**
     * The owner chrome client callback.
     */
    public final ContentsWebChromeClient owner;

    public PopupWindowResultHandler(ContentsWebChromeClient webChromeClient, int mode) {
        this.mode = mode;
        this.owner = webChromeClient;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Mode 0 is the WebViewActivity case; any other mode is treated as Custom Tabs, and no URL
        // is read from its result.
        switch (mode) {
            case 0:
                // Mode 0 reports a path only when the result is RESULT_OK. An OK result without an
                // Intent or its data URI reports null, and a non-OK result reports nothing at all.
                String path = null;
                // Unlike NativeOpenResultHandler, a non-OK result here makes no onWebViewClosed
                // call at all.
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    if (intent != null) {
                        Uri uri = intent.getData();
                        if (uri != null) {
                            path = uri.toString();
                        }
                    }
                    owner.apiBridge.onWebViewClosed(path);
                }
                break;
            default:
                // All other modes report null whatever the result is.
                owner.apiBridge.onWebViewClosed(null);
                break;
        }
    }
}
