package jp.co.gallarix.hybridapp.appbase;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.Objects;

/**
 * Response handler for file chooser.
 * @hide
 */
public final class FileChooserResultHandler implements ContentsFragment.OnActivityResultHandler {
    /**
     * The operation that this handler performs.
     */
    public final int mode;

    /**
     * The owner chrome client callback.
     */
    public final ContentsWebChromeClient$1 owner;

    public FileChooserResultHandler(ContentsWebChromeClient$1 webChromeClient, int mode) {
        this.mode = mode;
        this.owner = webChromeClient;
    }

    @Override
    public final void onActivityResult(d.a_2 result) {
        ContentsWebChromeClient$1 owner = this.owner;
        switch (mode) {
            case 0:
                // Mode 0 reports a path only when the result is RESULT_OK. An OK result without an
                // Intent reports null, and a non-OK result reports nothing at all.
                String path = null;
                if (result.a == Activity.RESULT_OK) {
                    Intent intent = result.b;
                    if (intent != null) {
                        Uri uri = intent.getData();
                        // An OK result whose Intent has no data URI throws NullPointerException
                        // here instead of reporting null.
                        Objects.requireNonNull(uri);
                        path = uri.toString();
                    }
                    owner.chromeClient.fileSelectionListener.onFileSelected(path);
                }
                break;
            default:
                // All other modes report null whatever the result is.
                owner.chromeClient.fileSelectionListener.onFileSelected(null);
                break;
        }
    }
}
