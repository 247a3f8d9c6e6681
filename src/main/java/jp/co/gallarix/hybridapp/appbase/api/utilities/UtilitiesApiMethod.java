/*
 * Dispatches script-side API calls to one shared Utilities object, choosing the branch by the mode
 * fixed at construction. With arguments, mode 0 starts an HTTP download, mode 1 builds a multipart
 * body and starts an upload, and any other mode opens and extracts a zip archive. Without
 * arguments, mode 2 cancels the download, mode 3 cancels the upload, and any other mode cancels
 * the extraction. Each start first checks the matching busy field on Utilities, then validates its
 * arguments, and rejects with 1 for bad input, 1000 when busy or 1001 when a file step fails. On
 * success it stores the worker and callback id on Utilities and registers Utilities as the
 * listener, so completion is reported from there.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.ZipExtractor;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.OptionFactory;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both invoke overloads read the same mode, so whether an instance starts or cancels work depends
 * on which overload the executor calls.
 */
public final class UtilitiesApiMethod implements ApiExecutor.ObjectArgsMethod, ApiExecutor.NoArgMethod {
    /**
     * Values not matched by a case fall to the zip branch in both overloads, so modes 2 and 3
     * called with arguments start an extraction.
     */
    public final int mode;
    /**
     * Holds the busy fields, callback ids and context, so every instance built over the same
     * Utilities sees the same running jobs.
     */
    public final Utilities utilities;

    public UtilitiesApiMethod(Utilities utilities, int mode) {
        this.mode = mode;
        this.utilities = utilities;
    }

    @Override
    public void invoke(String callbackId, JSONObject args) {
        Utilities utilities = this.utilities;
        switch (mode) {
            case 0: {
                if (utilities.downloader != null) {
                    // a download is already running
                    utilities.rejectWithCode(1000, callbackId);
                    return;
                }
                String source;
                String destination;
                JSONObject headersObject;
                try {
                    // get() throws NoSuchElementException when source is absent, which ends in the
                    // catch with code 1; destination and headers are optional through orNull().
                    source = JSONUtilities.readOptionalString("source", args).get();
                    destination = JSONUtilities.readOptionalString("destination", args).orNull();
                    headersObject = JSONUtilities.readJsonObjectOption("headers", args).orNull();
                } catch (JSONException | NoSuchElementException e) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                // A null from toUrl means the string could not be turned into a URL and is treated
                // like any other bad argument.
                URL url = Utilities.toUrl(source);
                if (url == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                Context context = utilities.context;
                File file;
                if (destination != null) {
                    // A null result from resolveLocalFile is rejected with code 1 just below.
                    file = ContentsManager.getInstance().resolveLocalFile(context, destination, null);
                } else {
                    // no destination given: download into a temporary file
                    File cacheDir = context.getCacheDir();
                    try {
                        // createTempFile makes an empty, uniquely named file such as
                        // api_download_123.tmp in the cache directory; failing to create it gives
                        // 1001 rather than 1.
                        file = File.createTempFile("api_download_", ".tmp", cacheDir);
                    } catch (IOException e) {
                        utilities.rejectWithCode(1001, callbackId);
                        return;
                    }
                }
                if (file == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                // getParentFile returns null for a path with no directory part, and such a target
                // is rejected because no directory can be prepared for it.
                File parentFile = file.getParentFile();
                if (parentFile == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                // exists() is checked first because mkdirs() returns false when the directory is
                // already there, which would otherwise look like a failure.
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    utilities.rejectWithCode(1001, callbackId);
                    return;
                }
                HashMap headers = null;
                if (headersObject != null) {
                    // A null map from toHeaderMap rejects the call, while absent headers leave
                    // headers null and are passed to the downloader that way.
                    headers = Utilities.toHeaderMap(headersObject);
                    if (headers == null) {
                        utilities.rejectWithCode(1, callbackId);
                        return;
                    }
                }
                // The downloader, callback id and listener are all set before execute, so the busy
                // check and cancelDownload see this download, and Utilities can match results to
                // this callback id.
                HttpDownloader downloader = new HttpDownloader(url, headers, file);
                utilities.downloader = downloader;
                utilities.downloadCallbackId = callbackId;
                downloader.listener = utilities;
                downloader.executor.execute(downloader);
                return;
            }
            case 1: {
                if (utilities.uploader != null) {
                    // an upload is already running
                    utilities.rejectWithCode(1000, callbackId);
                    return;
                }
                ArrayList<HttpUploader.UploadFile> files = new ArrayList<>();
                String destination;
                JSONObject headersObject;
                try {
                    // source may be one object or an array of objects; any other type, or any
                    // element that is not an object or that toUploadFile returns null for, fails
                    // the whole call with 1 before anything is sent.
                    Object source = args.opt("source");
                    if (source instanceof JSONObject) {
                        HttpUploader.UploadFile uploadFile = utilities.toUploadFile((JSONObject) source);
                        if (uploadFile == null) {
                            utilities.rejectWithCode(1, callbackId);
                            return;
                        }
                        files.add(uploadFile);
                    } else {
                        if (!(source instanceof JSONArray)) {
                            utilities.rejectWithCode(1, callbackId);
                            return;
                        }
                        JSONArray sources = (JSONArray) source;
                        int length = sources.length();
                        for (int index = 0; index < length; index++) {
                            Object element = sources.opt(index);
                            HttpUploader.UploadFile uploadFile;
                            if (element instanceof JSONObject) {
                                uploadFile = utilities.toUploadFile((JSONObject) element);
                            } else {
                                uploadFile = null;
                            }
                            if (uploadFile == null) {
                                utilities.rejectWithCode(1, callbackId);
                                return;
                            }
                            files.add(uploadFile);
                        }
                    }
                    // Unlike the download, destination is required here and is the URL the body is
                    // sent to.
                    destination = JSONUtilities.readOptionalString("destination", args).get();
                    // getJSONObject runs only when the key exists, so a headers value that is not
                    // an object throws JSONException and is rejected, while a missing key yields
                    // null.
                    headersObject = (JSONObject) (args.has("headers")
                            ? OptionFactory.ofNullable(args.getJSONObject("headers"))
                            : OptionFactory.ofNullable(null)).orNull();
                } catch (JSONException | NoSuchElementException e) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                // An empty source array passes the loop without error and is rejected here.
                if (files.isEmpty()) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                URL url = Utilities.toUrl(destination);
                if (url == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                HashMap headers;
                if (headersObject != null) {
                    headers = Utilities.toHeaderMap(headersObject);
                    if (headers == null) {
                        utilities.rejectWithCode(1, callbackId);
                        return;
                    }
                } else {
                    headers = null;
                }
                HttpUploader uploader = new HttpUploader(url, headers, files);
                // The uploader is marked busy before the body is built; the failure path below
                // clears it again, so a failed build does not block later uploads.
                utilities.uploader = uploader;
                Context context = utilities.context;
                byte[] buffer = uploader.buffer;
                // A random UUID without dashes, in lower case, gives a 32-character hex string
                // used as the multipart boundary.
                uploader.boundary = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                try {
                    uploader.tempFile = File.createTempFile("api_upload_", ".tmp", context.getCacheDir());
                    // the multipart body is written to a temporary file before it is sent
                    try (FileOutputStream stream = new FileOutputStream(uploader.tempFile)) {
                        for (HttpUploader.UploadFile part : uploader.files) {
                            // Each part reads from its file when one is set, otherwise from its
                            // in-memory data; try-with-resources skips null resources, so only
                            // streams actually opened are closed. NO_CLOSE keeps the shared body
                            // stream open when the base64 encoder is closed, and CRLF makes the
                            // encoder end its lines with \r\n.
                            try (FileInputStream fileStream = part.file != null ? new FileInputStream(part.file) : null;
                                 ByteArrayInputStream dataStream = fileStream == null
                                         ? new ByteArrayInputStream(part.data) : null;
                                 InputStream input = fileStream != null ? fileStream : dataStream;
                                 Base64OutputStream base64Stream = HttpUploader.TransferEncoding.BASE64 == part.encoding
                                         ? new Base64OutputStream(stream, Base64.CRLF | Base64.NO_CLOSE) : null) {
                                // The part header is the boundary line, Content-Disposition with
                                // optional name and filename, optional Content-Type, the transfer
                                // encoding and a blank line; for name photo and file a.jpg it
                                // reads form-data; name="photo"; filename="a.jpg".
                                StringBuilder builder = new StringBuilder("--" + uploader.boundary + "\r\n");
                                builder.append("Content-Disposition: form-data");
                                String name = part.name;
                                if (name != null) {
                                    builder.append("; name=\"" + name + "\"");
                                }
                                String fileName = part.fileName;
                                if (fileName != null) {
                                    builder.append("; filename=\"" + fileName + "\"");
                                }
                                builder.append("\r\n");
                                String contentType = part.contentType;
                                if (contentType != null) {
                                    builder.append("Content-Type: " + contentType + "\r\n");
                                }
                                // getBytes() with no charset encodes the header text in the
                                // platform default charset.
                                stream.write(builder.append("Content-Transfer-Encoding: " + part.encoding.value + "\r\n")
                                        .append("\r\n").toString().getBytes());
                                // Content is copied in chunks the size of the uploader's buffer;
                                // base64 parts go through the encoder and all others are written
                                // as read.
                                while (true) {
                                    int read = input.read(buffer);
                                    if (read < 0) {
                                        // the base64 stream writes its last bytes when closed
                                        if (base64Stream != null) {
                                            base64Stream.close();
                                        }
                                        // Each part's content ends with CRLF so the next boundary
                                        // line starts on its own line.
                                        stream.write("\r\n".getBytes());
                                        break;
                                    }
                                    (base64Stream != null ? base64Stream : stream).write(buffer, 0, read);
                                }
                            }
                        }
                        // The boundary followed by -- closes the multipart body after the last
                        // part.
                        stream.write(("--" + uploader.boundary + "--\r\n").getBytes());
                        stream.flush();
                    }
                    // Sending starts only once the whole body is on disk; the callback id and
                    // listener are set before execute so completion is matched to this call.
                    utilities.uploadCallbackId = callbackId;
                    HttpUploader started = utilities.uploader;
                    started.listener = utilities;
                    started.executor.execute(started);
                    return;
                } catch (IOException e) {
                    // cleaned up below
                }
                // An IOException while creating or writing the body lands here: the partial file
                // is deleted, the busy marker is cleared and the call is rejected with 1.
                File tempFile = uploader.tempFile;
                if (tempFile != null) {
                    tempFile.delete();
                    uploader.tempFile = null;
                }
                utilities.uploader = null;
                utilities.rejectWithCode(1, callbackId);
                return;
            }
            default: {
                if (utilities.zipExtractor != null) {
                    // an extraction is already running
                    utilities.rejectWithCode(1000, callbackId);
                    return;
                }
                String source;
                String destination;
                try {
                    // Both paths are required here, and each is resolved to a local file, with a
                    // null result rejected with 1.
                    source = JSONUtilities.readOptionalString("source", args).get();
                    destination = JSONUtilities.readOptionalString("destination", args).get();
                } catch (JSONException | NoSuchElementException e) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                ContentsManager manager = ContentsManager.getInstance();
                Context context = utilities.context;
                File sourceFile = manager.resolveLocalFile(context, source, null);
                if (sourceFile == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                File destinationFile = ContentsManager.getInstance().resolveLocalFile(context, destination, null);
                if (destinationFile == null) {
                    utilities.rejectWithCode(1, callbackId);
                    return;
                }
                (utilities.zipExtractor = new ZipExtractor()).listenerRef = new WeakReference<>(utilities);
                // If open fails, zipExtractor is cleared so later calls are not blocked; otherwise
                // the callback id and both files are kept on Utilities for the listener before
                // extraction begins.
                if (!utilities.zipExtractor.open(sourceFile)) {
                    utilities.rejectWithCode(1001, callbackId);
                    utilities.zipExtractor = null;
                } else {
                    utilities.unzipCallbackId = callbackId;
                    utilities.unzipSourceFile = sourceFile;
                    utilities.unzipDestinationFile = destinationFile;
                    utilities.zipExtractor.extract(destinationFile);
                }
                return;
            }
        }
    }

    @Override
    public void invoke(String callbackId) {
        // Cancels the job picked by mode and reports success straight away, whether or not a job
        // was running.
        Utilities utilities = this.utilities;
        switch (mode) {
            case 2:
                utilities.cancelDownload();
                utilities.invokeSuccessCallback(callbackId);
                return;
            case 3:
                utilities.cancelUpload();
                utilities.invokeSuccessCallback(callbackId);
                return;
            default:
                // The extractor is read into a local once, so the null check and cancel act on the
                // same object; with none running, only the success callback is sent.
                ZipExtractor zipExtractor = utilities.zipExtractor;
                if (zipExtractor != null) {
                    zipExtractor.cancel();
                }
                utilities.invokeSuccessCallback(callbackId);
                return;
        }
    }
}
