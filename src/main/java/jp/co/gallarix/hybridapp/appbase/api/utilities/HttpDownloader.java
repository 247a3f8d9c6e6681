/*
 * Downloads one HTTP resource into a file when run. It opens a connection to the URL, copies the
 * caller's request headers, records the status, length and response headers in public fields, then
 * streams the body through a 4096-byte buffer into the file. A listener, if set, hears onStart,
 * onProgress after each chunk, and onComplete once at the end with a result code. The
 * single-thread executor doubles as a cancel flag: shutting it down from outside stops the copy
 * before the next read with CANCELLED, and run shuts it down itself when finished. Once a
 * connection exists, any result other than SUCCESS deletes the file.
 */
package jp.co.gallarix.hybridapp.appbase.api.utilities;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTPを用いたファイルダウンロード.
 */
/* package */ class HttpDownloader implements Runnable {
    /**
     * HTTPメソッド.
     */
    public enum HttpMethod {
        /**
         * GETメソッド.
         */
        GET,
        /**
         * POSTメソッド.
         */
        POST,
        /**
         * PUTメソッド.
         */
        PUT
    }

    /**
     * 実行結果.
     */
    public enum ResultCode {
        /**
         * 正常.
         */
        SUCCESS,
        /**
         * ダウンロードキャンセル.
         */
        CANCELLED,
        /**
         * サーバー認証エラー.
         */
        AUTH_ERROR,
        /**
         * 入出力（I/O）エラー.
         */
        IO_ERROR,
        /**
         * タイムアウトエラー.
         */
        TIMEOUT
    }

    /**
     * ダウンロードの状態取得用リスナー.
     */
    public interface Listener {
        /**
         * ダウンロード開始通知.
         *
         * @param downloader
         *        ダウンロード管理
         */
        void onStart(HttpDownloader downloader);

        /**
         * ダウンロード完了通知.
         *
         * @param downloader
         *        ダウンロード管理
         * @param result
         *        実行結果
         */
        void onComplete(HttpDownloader downloader, ResultCode result);

        /**
         * ダウンロード進度通知.<br>
         * <br>
         * 新規のデータ書き込み後にコールされる.
         *
         * @param downloader
         *        ダウンロード管理
         * @param bytes
         *        進度（バイト数）
         * @param totalBytes
         *        総バイト数
         */
        void onProgress(HttpDownloader downloader, long bytes, long totalBytes);
    }

    /**
     * データ書き込み用バッファ.
     */
    public final byte[] buffer = new byte[4096];

    /**
     * ダウンロード処理実行用スレッド.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * HTTPホスト情報.
     */
    public final URL url;

    /**
     * HTTPリクエストヘッダー.
     */
    public final HashMap requestHeaders;

    /**
     * ダウンロード保存ファイル.
     */
    public final File file;

    /**
     * ダウンロードの状態取得用リスナー.
     */
    public Listener listener;

    /**
     * ダウンロードのHTTPレスポンスコード.
     */
    public int responseCode;

    /**
     * ダウンロードのコンテンツサイズ. 1未満の場合、コンテンツサイズ未定であることを示す.
     */
    public long contentLength;

    /**
     * ダウンロードのHTTPレスポンスヘッダー.
     */
    public HashMap responseHeaders;

    /**
     * コンストラクタ.
     *
     * @param url
     *          ダウンロード対象のアドレス
     * @param requestHeaders
     *          HTTPリクエストヘッダー
     * @param file
     *          ダウンロード対象のファイル
     */
    public HttpDownloader(final URL url, final HashMap requestHeaders, final File file) {
        this.url = url;
        this.requestHeaders = requestHeaders;
        this.file = file;
    }

    @Override
    public final void run() {
        // URLコネクションの確保
        HttpURLConnection connection = null;
        try {
            // Opening can fail with IOException or yield a non-HTTP connection, for example for a
            // file URL. Both leave connection null, which skips straight to onComplete with
            // IO_ERROR and leaves the file untouched.
            URLConnection urlConnection = url.openConnection();
            if (urlConnection instanceof HttpURLConnection) {
                connection = (HttpURLConnection) urlConnection;
            }
        } catch (final IOException e) {
        }

        // ダウンロード実行
        ResultCode result = ResultCode.IO_ERROR;
        BufferedOutputStream bufOut = null;
        if (connection != null) {
            // HTTPクライアント設定
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // HTTPリクエストヘッダー設定
            final Map requestHeaders = this.requestHeaders;
            // Keys and values are cast to String, so the map must hold only strings. A null map
            // sends no extra headers.
            if (requestHeaders != null) {
                for (final Iterator iterator = requestHeaders.entrySet().iterator();
                        iterator.hasNext(); ) {
                    final Entry entry = (Entry) iterator.next();
                    connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
                }
            }

            // ダウンロード終了結果
            final ResultCode resultReady = ResultCode.SUCCESS;

            // ダウンロードキャンセル結果
            final ResultCode resultCancel = ResultCode.CANCELLED;

            // タイムアウト発生結果
            final ResultCode resultTimeout = ResultCode.TIMEOUT;

            // ネットワーク読み込みバッファ
            final byte[] buffer = this.buffer;

            // 保存ファイル
            final File file = this.file;

            // ダウンロードの状態監視
            final Listener listener = this.listener;

            // ダウンロード開始通知
            if (listener != null) {
                // The listener is read once here, but progress and completion re-read the field,
                // so a listener set after start still receives them.
                listener.onStart(this);
            }
            BufferedInputStream contentStream = null;
            try {
                // HTTPレスポンス取得
                responseCode = connection.getResponseCode();
                // getContentLength gives -1 when the length is unknown or exceeds int range, which
                // the field treats as undetermined.
                contentLength = connection.getContentLength();
                connection.getContentType();

                // HTTPレスポンスヘッダー取得
                final Map<String, List<String>> headerList = connection.getHeaderFields();
                if (headerList != null) {
                    // put replaces earlier values, so a header sent several times keeps only its
                    // last value. The null key, which HttpURLConnection uses for the status line,
                    // is skipped.
                    responseHeaders = new HashMap();
                    for (final Entry<String, List<String>> entry : headerList.entrySet()) {
                        final String headerName = entry.getKey();
                        if (headerName != null) {
                            final List<String> headerValue = entry.getValue();
                            for (final String value : headerValue) {
                                responseHeaders.put(headerName, value);
                            }
                        }
                    }
                }

                // コネクション取得
                final InputStream errorStream = connection.getErrorStream();
                // For error statuses the error stream is non-null and its body is saved instead.
                // For a 404, for example, the error page is written and the loop can still end
                // with SUCCESS, since only 401, 403 and 407 change the result below.
                if (errorStream == null) {
                    contentStream = new BufferedInputStream(
                            connection.getInputStream(), 4096);
                } else {
                    contentStream = new BufferedInputStream(
                            errorStream, 4096);
                }

                // 読み込み中断対応
                long dataSize = 0;
                // FileOutputStream truncates an existing file, so an earlier download at the same
                // path is overwritten from the start.
                bufOut = new BufferedOutputStream(
                        new FileOutputStream(file), 4096);

                // The cancel check runs before every read, so cancellation takes effect between
                // chunks and cannot interrupt a read that is blocked.
                while (true) {
                    // 中断要求の確認
                    if (executor.isShutdown()) {
                        // 中断実行
                        result = resultCancel;
                        break;
                    }

                    // 読み込み開始
                    final int readSize = contentStream.read(buffer);
                    // read returns -1 only at end of stream, which ends the loop with SUCCESS; a
                    // chunk of any other size is written and reported.
                    if (readSize >= 0) {
                        // データ書き込みと-進捗状況出力
                        bufOut.write(buffer, 0, readSize);
                        dataSize += readSize;
                        final Listener progressListener = this.listener;
                        if (progressListener != null) {
                            // bytes is the running total. With a content length of 5000, chunks of
                            // 4096 and 904 bytes give onProgress(4096, 5000) and then
                            // onProgress(5000, 5000); with an unknown length the second argument
                            // is -1.
                            progressListener.onProgress(this, dataSize, contentLength);
                        }
                        continue;
                    }
                    result = resultReady;
                    break;
                }

                // 保存フラッシュ
                bufOut.flush();

            } catch (final SocketTimeoutException e) {
                // 保存ストリームクローズ
                if (bufOut != null) {
                    // SocketTimeoutException extends IOException, so this clause must stay before
                    // the general one to report TIMEOUT rather than IO_ERROR. The streams are
                    // closed here and again in finally.
                    try {
                        bufOut.close();
                    } catch (final IOException e0) {
                    }
                }
                // コネクションストリームクローズ
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (final IOException e0) {
                    }
                }
                // タイムアウト発生
                result = resultTimeout;
            } catch (final IOException e) {
                // 保存ストリームクローズ
                if (bufOut != null) {
                    try {
                        bufOut.close();
                    } catch (final IOException e0) {
                    }
                }
                // コネクションストリームクローズ
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (final IOException e0) {
                    }
                }
                // ストリームエラー
                result = ResultCode.IO_ERROR;
            } finally {
                // 保存ストリームクローズ
                if (bufOut != null) {
                    try {
                        bufOut.close();
                    } catch (final IOException e) {
                    }
                }
                // コネクションストリームクローズ
                if (contentStream != null) {
                    try {
                        contentStream.close();
                    } catch (final IOException e) {
                    }
                }
            }

            // HTTP認証エラー判断.
            switch (responseCode) {
            // These statuses override whatever the copy produced, including CANCELLED or TIMEOUT,
            // and then cause the file to be deleted below.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
            case HttpURLConnection.HTTP_FORBIDDEN:
            case HttpURLConnection.HTTP_PROXY_AUTH:
                // 認証エラー発生
                result = ResultCode.AUTH_ERROR;
                break;
            default:
                break;
            }

            // ダウンロードファイル削除
            if (resultReady != result) {
                // Cancelled, timed-out, failed and auth-rejected downloads all lose their partial
                // file.
                file.delete();
            }
        }

        // 状態通知
        final Listener listener = this.listener;
        if (listener != null) {
            // onComplete is reached on every path, including when no connection could be opened.
            listener.onComplete(this, result);
        }

        // スレッド停止
        if (!executor.isShutdown()) {
            // Shutting down here also marks this downloader as finished. Running it again would
            // open a connection, stop at the first cancel check with CANCELLED, and delete the
            // truncated file.
            executor.shutdown();
        }
    }
}
