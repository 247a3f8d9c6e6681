/*
 * One handler serves two OS round trips for a WebChromeClient. A runtime permission result
 * resolves a WebView PermissionRequest, and a file chooser activity result resolves a
 * ValueCallback of Uri arrays. The callback is kept as Object and cast only in the method that
 * runs. The creator must therefore pair it with the matching request, or that method throws
 * ClassCastException.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;

import java.util.ArrayList;
import java.util.Map;

/**
 * OS requests handler for WebChromeClient.
 * @hide
 */
public final class WebChromeResultHandler implements ContentsFragment.OnRequestPermissionsResultHandler, ContentsFragment.OnActivityResultHandler {
    /**
     * Holds a PermissionRequest for the permission path or a ValueCallback of Uri arrays for the
     * file chooser path.
     */
    public final Object callback;

    public WebChromeResultHandler(Object callback) {
        this.callback = callback;
    }

    @Override
    public void onPermissionsResult(Map<String, Boolean> map) {
        // Android permissions are mapped to WebView resource names. For example, {RECORD_AUDIO:
        // true, CAMERA: false} grants only RESOURCE_AUDIO_CAPTURE.
        ArrayList<String> resources = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : map.entrySet()) {
            // Denied entries are skipped, and granted permissions other than these two add
            // nothing.
            if (e.getValue()) {
                // 権限が許可されている
                switch (e.getKey()) {
                    case Manifest.permission.RECORD_AUDIO:
                        resources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                        break;
                    case Manifest.permission.CAMERA:
                        resources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
                        break;
                }
            }
        }
        PermissionRequest request = (PermissionRequest) callback;
        // If the map is empty or nothing was granted, the whole request is denied.
        if (!resources.isEmpty()) {
            String[] grants = new String[resources.size()];
            resources.toArray(grants);
            request.grant(grants);
        } else {
            request.deny();
        }
    }

    /**
     * The callback gets whatever parseResult returns, which can be null when nothing was picked.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(ActivityResult result) {
        // Note: 2nd argument (Intent) is nullable.
        Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
        ((ValueCallback<Uri[]>) callback).onReceiveValue(uris);
    }
}
