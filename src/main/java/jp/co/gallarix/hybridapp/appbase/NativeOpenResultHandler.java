/*
 * Turns the result of an activity started for a result into a close notice sent through the
 * client's ApiBridge. The requestCode, fixed at construction, decides whether a URI from the
 * result is reported.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

public final class NativeOpenResultHandler implements ContentsFragment.OnActivityResultHandler {
    public final int requestCode;
    public final ContentsWebViewClient client;

    public NativeOpenResultHandler(ContentsWebViewClient client, int requestCode) {
        this.requestCode = requestCode;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Only request code 0 reads a URI from the result. Any other code reports a close with no
        // URL.
        switch (this.requestCode) {
            case 0:
                // A cancelled or data-less result yields a null URI, which is reported as a close
                // with no URL.
                Uri uri = Activity.RESULT_OK == result.getResultCode() && result.getData() != null ? result.getData().getData() : null;
                client.apiBridge.onWebViewClosed(uri == null ? null : uri.toString());
                return;
            default:
                client.apiBridge.onWebViewClosed(null);
                return;
        }
    }
}
