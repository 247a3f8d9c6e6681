package jp.co.gallarix.hybridapp.appbase;

import android.net.Uri;

import androidx.activity.result.ActivityResult;

public final class FileChooserResultHandler2 implements ContentsFragment.OnActivityResultHandler {
    public final int requestCode;
    public final ContentsWebViewClient client;

    public FileChooserResultHandler2(ContentsWebViewClient client, int requestCode) {
        this.requestCode = requestCode;
        this.client = client;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        ContentsWebViewClient client = this.client;
        switch (this.requestCode) {
            case 0:
                // A result code of -1 is Activity.RESULT_OK; a cancelled or data-less result
                // yields a null URI, which is reported as a close with no URL.
                Uri uri = -1 == result.getResultCode() && result.getData() != null ? result.getData().getData() : null;
                client.apiBridge.onWebViewClosed(uri == null ? null : uri.toString());
                return;
            default:
                // Any request code other than 0 still reports the close, always without a URL.
                client.apiBridge.onWebViewClosed(null);
                return;
        }
    }
}
