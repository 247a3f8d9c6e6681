/*
 * A concrete WebView client that sends navigations through handleUri and applies per-page settings
 * from the content config when each page starts loading. On page start it records history,
 * converts the URL to a relative one, and looks up orientation, secure-URL and text-zoom rules.
 * The results go to ContentsSettingsRunnable, which runs on the UI thread. When a page becomes
 * visible its title and URL are posted through apiBridge. Client-certificate requests and SSL
 * errors are refused.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * WebViewClientの実装
 */
class ContentsWebViewClient23 extends ContentsWebViewClient {

    public static final int DEFAULT_CODE = 0;

    public ContentsWebViewClient23(final Context context, final ApiBridge apiBridge) {
        super(context, apiBridge);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String urlString) {
        final Uri uri = Uri.parse(urlString);
        // false lets WebView load the URL itself; true means handleUri took over.
        return uri != null && handleUri(uri);
    }

    @Override
    public final void onPageFinished(final WebView webview, final String url) {
    }

    @Override
    public final void onPageCommitVisible(WebView view, String url) {
        final String title = view.getTitle();
        // A null title is posted as an empty string.
        apiBridge.pageTitle.postValue(title == null ? "" : title);
        apiBridge.pageUrl.postValue(url);
    }

    @Override
    public final void onPageStarted(final WebView view, final String urlString, final Bitmap favicon) {
        // History gets the absolute URL; rules below match the relative form from toRelativeUrl,
        // and a null config or URL skips every rule and keeps the defaults.
        apiBridge.updateHistory(view, urlString);
        final ContentsManager manager = ContentsManager.InstanceHolder.INSTANCE;
        final String url = manager.toRelativeUrl(urlString);

        // WebView初期状態
        boolean secure = false;
        ContentsConfig.PreferredOrientation preferredOrientation = ContentsConfig.PreferredOrientation.UNSPECIFIED;
        Integer textZoom = null;
        final ContentsConfig config = manager.config;

        if(config != null && url != null) {
            // 設定ファイルの画面向きルールを反映する (ビット1: 縦, ビット2: 横)
            for(final ContentsConfig.OrientationRule rule : config.orientationRules) {
                if(rule.urlPattern != null) {
                    if(rule.urlPattern.matcher(url).find()) {
                        // Bit 1 alone gives portrait and bit 2 alone landscape; the first matching
                        // rule ends the search either way, so values 0 or 3 keep UNSPECIFIED. find
                        // means a pattern only needs to match part of the URL.
                        if((rule.orientation & 1) != 0 && (rule.orientation & 2) == 0) {
                            preferredOrientation = ContentsConfig.PreferredOrientation.PORTRAIT;
                            break;
                        } else if((rule.orientation & 1) == 0 && (rule.orientation & 2) != 0) {
                            preferredOrientation = ContentsConfig.PreferredOrientation.LANDSCAPE;
                            break;
                        }
                        break;
                    }
                }
            }

            // マッチするSecureURLを取得する
            for(ContentsConfig.SecureUrlRule rule : config.secureUrlRules) {
                // Also a partial match with find; the first matching rule marks the page secure.
                if(rule.urlPattern.matcher(url).find()) {
                    secure = true;
                    break;
                }
            }

            final ContentsConfig contentsConfig = manager.config;
            if(contentsConfig != null) {
                // マッチするテキストズームルールを取得
                for(final ContentsConfig.TextZoomRule rule : contentsConfig.textZoomRules) {
                    // Text zoom uses matches, so the pattern must cover the whole relative URL;
                    // with no match textZoom stays null.
                    if(rule.urlPattern.matcher(url).matches()) {
                        textZoom = rule.zoom;
                        break;
                    }
                }
            }
        }

        final int preferredOrientationNative;
        // Any other orientation, including UNSPECIFIED, lets the sensor choose.
        switch(preferredOrientation) {
            case PORTRAIT:
                preferredOrientationNative = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
                break;
            case LANDSCAPE:
                preferredOrientationNative = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
                break;
            default:
                preferredOrientationNative = ActivityInfo.SCREEN_ORIENTATION_SENSOR;
                break;
        }

        final BaseActivity activity = (BaseActivity) context;
        // Settings are applied on the UI thread through the runnable; context must be a
        // BaseActivity.
        activity.runOnUiThread(new ContentsSettingsRunnable(textZoom, view, activity, url, preferredOrientationNative, secure));
    }

    @Override
    public final void onReceivedClientCertRequest(final WebView view, final ClientCertRequest request) {
        // Every client-certificate request is declined, so the page continues without one.
        request.cancel();
    }

    @Override
    public final void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
        // Any SSL error cancels the load instead of proceeding.
        handler.cancel();
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            request.isRedirect();
        }
        request.isForMainFrame();
        // null lets WebView fetch every resource itself.
        return null;
    }

    @Override
    public final void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
    }

    @Override
    public final void onLoadResource(final WebView view, final String url) {
    }

    @Override
    public final void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
    }

    @Override
    public final boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
        if(KeyEvent.ACTION_UP == event.getAction()) {
            event.getKeyCode();
        }

        return super.shouldOverrideKeyEvent(view, event);
    }

    @Override
    public final void onReceivedError(final WebView view, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
    }
}
