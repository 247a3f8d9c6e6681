/*
 * Posts a prepared multipart body file to a URL, streaming it in buffer-sized chunks in
 * fixed-length mode and reporting start, progress and outcome through Listener. Before run()
 * starts, the caller sets boundary, tempFile and listener. On a full send, run() fills
 * responseCode, responseHeaders and responseBody and reports an HttpDownloader.ResultCode.
 * Cancellation works through shared state: another thread shuts down executor, and the write loop
 * checks isShutdown before each chunk.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends files as multipart/form-data by HTTP POST. The caller writes the whole body into tempFile
 * (parts separated by boundary) before the uploader runs; run() sends it and deletes it.
 */
/* package */ class HttpUploader implements Runnable {
    /**
     * Value of a part's Content-Transfer-Encoding; a BASE64 part is written Base64-encoded.
     */
    public enum TransferEncoding {
        BINARY("binary"),
        BASE64("base64");

        public final String value;

        TransferEncoding(String value) {
            this.value = value;
        }
    }

    /**
     * One part of the body: the content of file, or data when file is null.
     */
    public static class UploadFile {
        public final File file;
        public final byte[] data;
        public final TransferEncoding encoding;
        public final String name;
        public final String fileName;
        public final String contentType;

        public UploadFile(File file, byte[] data, TransferEncoding encoding, String name, String fileName,
                String contentType) {
            this.file = file;
            this.data = data;
            this.encoding = encoding;
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
        }
    }

    /**
     * Same notifications as HttpDownloader.Listener, for an upload.
     */
    public interface Listener {
        void onStart(HttpUploader uploader);

        void onComplete(HttpUploader uploader, HttpDownloader.ResultCode result);

        void onProgress(HttpUploader uploader, long bytes, long totalBytes);
    }

    /**
     * This buffer is reused for reading the body file and for reading the response, so one
     * instance must not run twice at once.
     */
    public final byte[] buffer = new byte[4096];

    /**
     * Runs the upload; shutting it down requests cancellation, checked between writes.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public final URL url;
    /**
     * Keys and values must be Strings, because run casts each one when it sets the request
     * properties.
     */
    public final HashMap requestHeaders;
    public final ArrayList<UploadFile> files;
    public String boundary;
    public File tempFile;
    public Listener listener;
    /**
     * This stays 0 unless the response was read, so after a cancellation or failure the status
     * check below does not change the result.
     */
    public int responseCode;
    public HashMap responseHeaders;
    /**
     * The response body decoded as UTF-8.
     */
    public String responseBody;

    public HttpUploader(final URL url, final HashMap requestHeaders, final ArrayList<UploadFile> files) {
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.files = files;
    }

    /**
     * Every path ends with onComplete, a deleted tempFile and a shut-down executor. 401, 403 and
     * 407 give AUTH_ERROR, as in HttpDownloader.
     */
    @Override
    public final void run() {
        HttpURLConnection connection = null;
        try {
            URLConnection urlConnection = url.openConnection();
            // Any connection that is not HTTP leaves connection null. The result then stays
            // IO_ERROR, and the listener gets onComplete without onStart.
            if (urlConnection instanceof HttpURLConnection) {
                connection = (HttpURLConnection) urlConnection;
            }
        } catch (final IOException e) {
        }

        HttpDownloader.ResultCode result = HttpDownloader.ResultCode.IO_ERROR;
        final File file = this.tempFile;
        if (connection != null) {
            final Listener listener = this.listener;
            if (listener != null) {
                listener.onStart(this);
            }
            try (FileInputStream body = new FileInputStream(file)) {
                final long totalBytes = file.length();
                connection.setUseCaches(false);
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                final Map requestHeaders = this.requestHeaders;
                if (requestHeaders != null) {
                    for (final Object item : requestHeaders.entrySet()) {
                        final Entry entry = (Entry) item;
                        connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                    }
                }
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Fixed-length mode streams the body instead of buffering it in memory. Exactly
                // totalBytes must be written, so the body file must not change while it is being
                // sent.
                connection.setFixedLengthStreamingMode(totalBytes);

                // Only from this point can the result be SUCCESS. Cancellation or an exception
                // below replaces it.
                result = HttpDownloader.ResultCode.SUCCESS;
                final OutputStream out = connection.getOutputStream();
                long bytes = 0;
                int readSize;
                while (0 <= (readSize = body.read(buffer))) {
                    // The check comes before each write, so a cancel that arrives after the last
                    // chunk was written is not seen, and the upload completes as SUCCESS.
                    if (executor.isShutdown()) {
                        result = HttpDownloader.ResultCode.CANCELLED;
                        break;
                    }
                    out.write(buffer, 0, readSize);
                    bytes += readSize;
                    if (listener != null) {
                        listener.onProgress(this, bytes, totalBytes);
                    }
                }

                if (HttpDownloader.ResultCode.SUCCESS == result) {
                    // Closing the output stream ends the request body. getResponseCode then waits
                    // for the server's reply.
                    out.close();
                    responseCode = connection.getResponseCode();
                    // As in HttpDownloader, only the last value of a repeated header is kept.
                    final Map<String, List<String>> headerList = connection.getHeaderFields();
                    if (headerList != null) {
                        responseHeaders = new HashMap();
                        for (final Entry<String, List<String>> entry : headerList.entrySet()) {
                            if (entry.getKey() != null) {
                                for (final String value : entry.getValue()) {
                                    responseHeaders.put(entry.getKey(), value);
                                }
                            }
                        }
                    }
                    // For an error status, getInputStream throws while getErrorStream returns the
                    // body. Preferring the error stream keeps the body of, say, a 500 response in
                    // responseBody.
                    final InputStream errorStream = connection.getErrorStream();
                    try (InputStream in = errorStream != null ? errorStream : connection.getInputStream()) {
                        final ByteArrayOutputStream response = new ByteArrayOutputStream();
                        while (0 <= (readSize = in.read(buffer))) {
                            response.write(buffer, 0, readSize);
                        }
                        responseBody = new String(response.toByteArray(), StandardCharsets.UTF_8);
                    }
                }
            } catch (final SocketTimeoutException e) {
                // SocketTimeoutException is an IOException, so it has to be caught before the
                // general case to be reported as TIMEOUT.
                result = HttpDownloader.ResultCode.TIMEOUT;
            } catch (final IOException e) {
                result = HttpDownloader.ResultCode.IO_ERROR;
            } finally {
                // Also drops a request cut short by cancellation.
                connection.disconnect();
            }

            // This applies even after the body was read. For example, a 403 response becomes
            // AUTH_ERROR, while a 500 stays SUCCESS, with 500 left in responseCode.
            switch (responseCode) {
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_PROXY_AUTH:
                result = HttpDownloader.ResultCode.AUTH_ERROR;
                break;
            default:
                break;
            }
        }

        // The body file is deleted whatever the result, including when no connection could be
        // opened.
        if (file != null) {
            file.delete();
            this.tempFile = null;
        }

        final Listener listener = this.listener;
        if (listener != null) {
            // onComplete runs on the thread that ran run(), after the response fields and tempFile
            // have been settled.
            listener.onComplete(this, result);
        }

        // Shutting down after the run lets the executor's thread end. A later cancelUpload then
        // finds it already shut down and does nothing.
        if (!executor.isShutdown()) {
            executor.shutdown();
        }
    }
}
