/*
 * Dispatches the webview API calls to the platform WebView that the WebView executor returns. The
 * constructor fixes which operation an instance performs: invoke(callbackId) serves the operations
 * without arguments, and invoke(callbackId, data) serves those that read a JSON object. Each
 * operation is wrapped in a Runnable posted to the WebView, so both the work and the success
 * callback run later on the UI thread, after invoke has returned. Argument errors are caught
 * before anything is posted and reject with code 1.
 */
package webviewcall;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.device.DeviceDeferredTask;
import jp.co.gallarix.hybridapp.appbase.api.webview.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * webview methods by index: 0 goBack, 1 goForward, 2 reload, 3 loadUrl {url}, 4 canGoBack, 5
 * canGoForward, 6 clearCache {includeDiskFiles}, 7 getTextZoom, 8 setTextZoom {zoom}. The WebView
 * is touched only on its UI thread, and each answer is sent from there.
 */
public final class WebViewCall implements ApiExecutor.NoArgMethod, ApiExecutor.ObjectArgsMethod {
    public final WebView executor;
    public final int index;

    public WebViewCall(WebView executor, int index) {
        this.executor = executor;
        this.index = index;
    }

    @Override
    public final void invoke(String callbackId) {
        // Fetched once on the calling thread and captured by every posted lambda below.
        android.webkit.WebView webView = executor.getWebView();
        switch (this.index) {
            case 0:
                // The success callback follows goBack inside the same task, so the answer is sent
                // only after the navigation has been started.
                webView.post(() -> {
                    webView.goBack();
                    executor.invokeSuccessCallback(callbackId);
                });
                break;
            case 1:
                webView.post(() -> {
                    webView.goForward();
                    executor.invokeSuccessCallback(callbackId);
                });
                break;
            case 2:
                webView.post(() -> {
                    webView.reload();
                    executor.invokeSuccessCallback(callbackId);
                });
                break;
            case 4:
                // canGoBack is read inside the posted task, so the history is queried on the UI
                // thread, and the boolean becomes the answer.
                webView.post(() -> executor.invokeSuccessCallback(callbackId, webView.canGoBack()));
                break;
            case 5:
                webView.post(() -> executor.invokeSuccessCallback(callbackId, webView.canGoForward()));
                break;
            // Every index not handled above, such as 7, answers with the current text zoom
            // percentage.
            default:
                webView.post(() -> executor.invokeSuccessCallback(callbackId, webView.getSettings().getTextZoom()));
                break;
        }
    }

    @Override
    public final void invoke(String callbackId, JSONObject data) {
        android.webkit.WebView webView = executor.getWebView();
        try {
            switch (this.index) {
                case 3: {
                    // The URL is read before posting, so a missing "url" rejects at once and
                    // nothing is posted.
                    String url = JSONUtilities.readOptionalString("url", data).get();
                    webView.post(() -> {
                        webView.loadUrl(url);
                        executor.invokeSuccessCallback(callbackId);
                    });
                    break;
                }
                case 6: {
                    // Without "includeDiskFiles" only the memory cache is cleared.
                    boolean includeDiskFiles = Boolean.TRUE.equals(
                            JSONUtilities.readIncludeDiskFilesOption(data).getValueOrNull());
                    webView.post(() -> {
                        webView.clearCache(includeDiskFiles);
                        executor.invokeSuccessCallback(callbackId);
                    });
                    break;
                }
                // The remaining indexes are setTextZoom; the posted DeviceDeferredTask receives
                // the zoom and the callback id and does the rest on the UI thread.
                default: {
                    Integer zoom = JSONUtilities.readOptionalInt("zoom", data).get();
                    webView.post(new DeviceDeferredTask(executor, webView, zoom, callbackId, 1));
                    break;
                }
            }
        } catch (JSONException | NoSuchElementException e) {
            executor.rejectWithCode(1, callbackId);
        }
    }
}
