package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.ZipExtractorListener;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * download, upload and unzip, one of each at a time, each with its cancel. The work runs on the
 * transfer's own thread (the extractor's native one for unzip) and is answered from its listener
 * callback. A failed transfer rejects with 1001 + the ResultCode ordinal: 1002 cancelled, 1003
 * authentication refused, 1004 I/O error, 1005 timeout; unzip rejects with 1002 when cancelled and
 * 1004 on any other failure.
 */
public final class Utilities extends ApiExecutor
        implements HttpDownloader.Listener, HttpUploader.Listener, ZipExtractorListener {
    /**
     * Set while a download runs and cleared in onComplete before the page is answered.
     */
    public HttpDownloader downloader;
    public String downloadCallbackId;
    public HttpUploader uploader;
    public String uploadCallbackId;
    public ZipExtractor zipExtractor;
    public String unzipCallbackId;
    public File unzipSourceFile;
    public File unzipDestinationFile;

    public Utilities(Context context) {
        super(context);
        // The modes must match the switches in UtilitiesApiMethod: 0 and 1 take arguments, 2 and 3
        // take none, and any other mode is unzip or its cancel.
        registerObjectArgsMethod("download", new UtilitiesApiMethod(this, 0));
        registerObjectArgsMethod("upload", new UtilitiesApiMethod(this, 1));
        registerNoArgMethod("cancelDownload", new UtilitiesApiMethod(this, 2));
        registerNoArgMethod("cancelUpload", new UtilitiesApiMethod(this, 3));
        registerObjectArgsMethod("unzip", new UtilitiesApiMethod(this, 4));
        registerNoArgMethod("cancelUnzip", new UtilitiesApiMethod(this, 5));
    }

    /**
     * Returns null when source is not a URL.
     */
    public static URL toUrl(String source) {
        try {
            // A URL with a non-HTTP scheme passes here, and the uploader then fails it with
            // IO_ERROR.
            return new URL(source);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Returns null unless every header value is a string.
     */
    public static HashMap toHeaderMap(JSONObject headers) {
        HashMap map;
        try {
            map = JSONUtilities.toMap(headers);
        } catch (JSONException e) {
            return null;
        }
        // Any non-string value rejects the whole map, since the uploader casts each value to
        // String.
        for (Object value : map.values()) {
            if (!(value instanceof String)) {
                return null;
            }
        }
        return map;
    }

    /**
     * Reads one part {path | data, name, fileName, contentType, encoding ("binary" or "base64")}.
     * path is a file URL under the roots (e.g. "file:///files/a.png") and wins over data, a text
     * sent as UTF-8. Returns null when neither is usable or the encoding is unknown.
     */
    public final HttpUploader.UploadFile toUploadFile(JSONObject source) throws JSONException {
        String path = JSONUtilities.readOptionalString("path", source).orNull();
        String data = JSONUtilities.readOptionalString("data", source).orNull();
        String encodingName = JSONUtilities.readOptionalString("encoding", source).orNull();
        // A missing encoding means BINARY; a name that matches no constant leaves null, and the
        // part is refused.
        HttpUploader.TransferEncoding encoding = encodingName == null ? HttpUploader.TransferEncoding.BINARY : null;
        for (HttpUploader.TransferEncoding value : HttpUploader.TransferEncoding.values()) {
            // Matching is case-sensitive, so "BASE64" is not accepted.
            if (value.value.equals(encodingName)) {
                encoding = value;
            }
        }
        File file = null;
        if (path != null) {
            // A path that resolves to no file refuses the part, even when data is also given.
            file = ContentsManager.getInstance().resolveLocalFile(this.context, path, null);
        }
        // Refused when the encoding is unknown, when a path is given but unresolved, or when there
        // is neither path nor data.
        if (encoding == null || (file == null && (path != null || data == null))) {
            return null;
        }
        // data is only encoded when no file is used, and the check above ensures it is non-null
        // then.
        return new HttpUploader.UploadFile(file, file == null ? data.getBytes(StandardCharsets.UTF_8) : null,
                encoding,
                JSONUtilities.readOptionalString("name", source).orNull(),
                JSONUtilities.readOptionalString("fileName", source).orNull(),
                JSONUtilities.readOptionalString("contentType", source).orNull());
    }

    /**
     * Shutting the executor down is the stop signal that the running transfer polls.
     */
    public final void cancelDownload() {
        HttpDownloader downloader = this.downloader;
        if (downloader != null && !downloader.executor.isShutdown()) {
            // shutdown does not interrupt the transfer: it sees the request at its next check and
            // finishes with CANCELLED through onComplete.
            downloader.executor.shutdown();
        }
    }

    public final void cancelUpload() {
        HttpUploader uploader = this.uploader;
        if (uploader != null && !uploader.executor.isShutdown()) {
            uploader.executor.shutdown();
        }
    }

    @Override
    public final void onStart(HttpDownloader downloader) {
    }

    @Override
    public final void onProgress(HttpDownloader downloader, long bytes, long totalBytes) {
    }

    /**
     * Answers {path, statusCode, headers}; path is the file URL of the saved file (a temporary one
     * under "cache" when no destination was given).
     */
    @Override
    public final void onComplete(HttpDownloader downloader, HttpDownloader.ResultCode result) {
        String callbackId = this.downloadCallbackId;
        // Cleared first, so the fields are free again by the time the page hears the result.
        this.downloader = null;
        this.downloadCallbackId = null;
        if (HttpDownloader.ResultCode.SUCCESS != result) {
            // Tied to ResultCode's declaration order; inserting or reordering constants changes
            // the codes that pages see.
            rejectWithCode(1001 + result.ordinal(), callbackId);
            return;
        }
        HashMap response = new HashMap();
        response.put("path", Uri.fromFile(
                ContentsManager.getInstance().toRootRelativeFile(this.context, downloader.file)).toString());
        response.put("statusCode", downloader.responseCode);
        response.put("headers", downloader.responseHeaders);
        invokeSuccessCallback(callbackId, response);
    }

    @Override
    public final void onStart(HttpUploader uploader) {
    }

    @Override
    public final void onProgress(HttpUploader uploader, long bytes, long totalBytes) {
    }

    /**
     * Answers {statusCode, headers, body}.
     */
    @Override
    public final void onComplete(HttpUploader uploader, HttpDownloader.ResultCode result) {
        String callbackId = this.uploadCallbackId;
        this.uploader = null;
        this.uploadCallbackId = null;
        if (HttpDownloader.ResultCode.SUCCESS != result) {
            // The same mapping as for downloads; AUTH_ERROR gives 1003 even though a response was
            // read.
            rejectWithCode(1001 + result.ordinal(), callbackId);
            return;
        }
        HashMap response = new HashMap();
        response.put("statusCode", uploader.responseCode);
        response.put("headers", uploader.responseHeaders);
        // The response's UTF-8 text, including the body of an error status.
        response.put("body", uploader.responseBody);
        invokeSuccessCallback(callbackId, response);
    }

    @Override
    public final void onEntry() {
    }

    @Override
    public final void onProgress(File sourceDir, File absPath, int bytesWritten, int uncompressedSize) {
    }

    /**
     * Called once on the extractor's thread: 0 done, 1 cancelled, anything else failed.
     */
    @Override
    public final void onFinish(int error) {
        // Cleared before answering, as the transfers do.
        String callbackId = this.unzipCallbackId;
        this.zipExtractor = null;
        this.unzipCallbackId = null;
        this.unzipSourceFile = null;
        this.unzipDestinationFile = null;
        if (0 == error) {
            invokeSuccessCallback(callbackId);
        } else {
            // Non-zero codes other than 1 are not told apart.
            rejectWithCode(1 == error ? 1002 : 1004, callbackId);
        }
    }
}
