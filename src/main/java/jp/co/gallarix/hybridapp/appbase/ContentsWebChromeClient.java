/*
 * Handles the browser-side events of a WebView: window.open requests, window.close, geolocation
 * and media permission prompts, JavaScript alert/confirm/prompt dialogs, console messages and file
 * choosers. Native work goes through apiBridge, which starts activities or requests permissions
 * and reports back through handler objects such as PopupWindowResultHandler,
 * GeolocationPermissionHandler and WebChromeResultHandler, while dialogs answer the page through
 * DialogResultListener and PromptConfirmListener. The content config's openTargetBlankRules decide
 * where a new window's URL goes. A rule can send it to a new WebViewActivity or to Custom Tabs. A
 * URL that no rule matches is loaded in the WebView that asked for the window.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

abstract class ContentsWebChromeClient extends WebChromeClient {

    public static final int DEFAULT_CODE = 0;

    /**
     * Cast to Activity and BaseActivity by the geolocation and new-window paths, so it has to be a
     * BaseActivity; onShowFileChooser checks this and declines otherwise.
     */
    public final Context context;

    public final ApiBridge apiBridge;

    public ContentsWebChromeClient(Context context, ApiBridge apiBridge) {
        this.context = context;
        this.apiBridge = apiBridge;
    }

    /**
     * Returning false when no content config is available means no window is created for the
     * request. Otherwise a throwaway WebView is handed back through the transport message so
     * WebView navigates it to the requested URL, which its client below intercepts.
     */
    @Override
    public final boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
        final ContentsConfig config = ContentsManager.InstanceHolder.INSTANCE.getConfig(context);
        if(config == null) {
            return false;
        }

        // window.open() で開くURLは onCreateWindow 自身では受け取れないので、
        // resultMsg に渡す WebView の shouldOverrideUrlLoading で受け取って処理する
        WebView webView = new WebView(view.getContext());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            final public boolean shouldOverrideUrlLoading(final WebView browserView, final WebResourceRequest request) {
                final Uri uri = request.getUrl();
                final String urlString = uri.toString();
                final BaseActivity activity = (BaseActivity) context;

                // コンテンツ設定ファイルに従った処理
                ContentsConfig.OpenBlankTargetType targetType = null;
                for(final ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
                    if(rule.urlPattern.matcher(urlString).matches()) {
                        targetType = rule.type;
                        break;
                    }
                }

                if(targetType != null) {
                    // INTERNAL opens a new WebViewActivity and EMBEDDED opens Custom Tabs.
                    switch(targetType) {
                        case INTERNAL:
                            // Nothing is opened when the current activity was itself launched in
                            // INTERNAL or LAUNCHER_API mode; the temporary view is still destroyed
                            // and the request still counts as handled.
                            if(activity.launchMode == BaseActivity.LaunchMode.INTERNAL || activity.launchMode == BaseActivity.LaunchMode.LAUNCHER_API) {
                                // ランチャー/APIからのアクティビティだったら目的が違う
                            } else {
                                final Intent intent = new Intent(activity, WebViewActivity.class);
                                intent.setAction("action.VIEW_LAUNCHER");
                                intent.setData(uri);

                                ContentsWebViewOption webViewOption = null;
                                // Same first-match scan as above, so the options come from the
                                // rule that chose INTERNAL; a null option leaves the extra out.
                                for(final ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
                                    if(rule.urlPattern.matcher(urlString).matches()) {
                                        webViewOption = rule.webViewOption;
                                        break;
                                    }
                                }
                                if(webViewOption != null) {
                                    intent.putExtra("webview_options", webViewOption);
                                }
                                // Request code 0 here and 1 for Custom Tabs tell the two results
                                // apart in PopupWindowResultHandler.
                                apiBridge.startActivityForResult(intent, new PopupWindowResultHandler(ContentsWebChromeClient.this, 0));
                            }
                            break;
                        case EMBEDDED:
                            // Custom Tabs で開く
                            ContentsConfig.OpenTargetBlankEmbeddedOptions embeddedOptions = null;
                            for(final ContentsConfig.OpenTargetBlankRule rule : config.openTargetBlankRules) {
                                if(rule.urlPattern.matcher(urlString).matches()) {
                                    embeddedOptions = rule.embeddedOptions;
                                    break;
                                }
                            }

                            final CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                            // Without options the builder keeps its own defaults for URL bar
                            // hiding and title display.
                            if(embeddedOptions != null) {
                                builder.setUrlBarHidingEnabled(embeddedOptions.barCollapsing);
                                builder.setShowTitle(embeddedOptions.showTitle);
                            }
                            final Intent customTabsIntent = builder.build().intent;
                            customTabsIntent.setData(uri);
                            // If no app can show the Custom Tabs intent the exception is swallowed
                            // and the URL is not opened anywhere.
                            try {
                                apiBridge.startActivityForResult(customTabsIntent, new PopupWindowResultHandler(ContentsWebChromeClient.this, 1));
                            } catch(final ActivityNotFoundException e) {
                            }
                            break;
                    }
                } else {
                    // 設定に記載がないURLは onCreateWindow を呼び出した元の WebView で読み込む
                    view.loadUrl(urlString);
                }

                // 一時的に作った WebView は保持しない
                if(null != browserView) {
                    // The temporary view is destroyed and true is returned, because only its URL
                    // was needed and it must not load it.
                    browserView.destroy();
                }
                return true;
            }
        });
        // resultMsg.obj carries the WebViewTransport; setting the view and then sending the
        // message makes WebView load the new window's URL into it, which triggers the interception
        // above.
        final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(webView);
        resultMsg.sendToTarget();
        // true tells WebView that a window was supplied through resultMsg.
        return true;
    }

    @Override
    public final void onCloseWindow(final WebView window) {
        // window.close() では何もしない
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
        // Either location permission is enough to allow. When both are missing and the rationale check returns
        // true, the origin is denied without asking. Otherwise fine location is requested and
        // callback is answered later by GeolocationPermissionHandler.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                callback.invoke(origin, false, false);
            } else {
                apiBridge.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new GeolocationPermissionHandler(origin, callback));
            }
        } else {
            // At least one location permission is already held, so the origin is allowed; retain
            // false means the grant is not kept past the current page.
            callback.invoke(origin, true, false);
        }
    }

    @Override
    public final boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null page title becomes an empty dialog title.
        final String title = view.getTitle() == null ? "" : view.getTitle();
        builder.setTitle(title);
        builder.setMessage(message);
        // Returning true below leaves the page waiting until a listener answers result; each
        // button gets its own code: 0 here, 1 and 2 for confirm's OK and Cancel, 3 for prompt's
        // Cancel.
        final DialogResultListener okListener = new DialogResultListener(result, 0);
        builder.setPositiveButton(android.R.string.ok, okListener);
        builder.create().show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String title = view.getTitle() == null ? "" : view.getTitle();
        builder.setTitle(title);
        builder.setMessage(message);
        final DialogResultListener okListener = new DialogResultListener(result, 1);
        builder.setPositiveButton(android.R.string.ok, okListener);
        final DialogResultListener cancelListener = new DialogResultListener(result, 2);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.create().show();
        return true;
    }

    @Override
    public final boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
        final EditText input = new EditText(context);
        // A null default leaves the input field empty.
        if(defaultValue != null) {
            input.setText(defaultValue);
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final String title = view.getTitle() == null ? "" : view.getTitle();
        builder.setTitle(title);
        builder.setMessage(message);
        // The listener gets the same EditText that setView puts into the dialog, so the typed
        // text is what the prompt returns.
        final PromptConfirmListener okListener = new PromptConfirmListener(result, input);
        builder.setPositiveButton(android.R.string.ok, okListener);
        final DialogResultListener cancelListener = new DialogResultListener(result, 3);
        builder.setNegativeButton(android.R.string.cancel, cancelListener);
        builder.setView(input);
        builder.create().show();
        return true;
    }

    @Override
    public final boolean onConsoleMessage(final ConsoleMessage consoleMessage) {
        // Returning true marks every console message as handled, so none reach WebView's default
        // console output.
        return true;
    }

    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        // navigator.getUserMedia 経由の権限リクエスト
        final ArrayList<String> permissions = new ArrayList<>();
        // Only audio and video capture map to Android permissions; any other resource type is
        // dropped, so the native request can end up empty.
        for(final String permission : request.getResources()) {
            switch(permission) {
                case PermissionRequest.RESOURCE_AUDIO_CAPTURE:
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    break;
                case PermissionRequest.RESOURCE_VIDEO_CAPTURE:
                    permissions.add(Manifest.permission.CAMERA);
                    break;
            }
        }

        // toArray fills the pre-sized array in place.
        final String[] nativePermissions = new String[permissions.size()];
        permissions.toArray(nativePermissions);
        // The web request is not answered here; it is kept in the handler and stays pending until
        // apiBridge delivers the permission result.
        apiBridge.requestPermissions(nativePermissions, new WebChromeResultHandler(request));
    }

    @Override
    public final boolean onShowFileChooser(final WebView webView, final ValueCallback filePathCallback, final FileChooserParams fileChooserParams) {
        // true promises WebView that filePathCallback will be called later through the handler;
        // false, on a non-BaseActivity context or when no app takes the chooser intent, tells
        // WebView it will not be.
        if(context instanceof BaseActivity) {
            try {
                apiBridge.startActivityForResult(fileChooserParams.createIntent(), new WebChromeResultHandler(filePathCallback));
                return true;
            } catch(final ActivityNotFoundException e) {
                return false;
            }
        } else {
            // BaseActivityから呼ばれていること前提なので他経路を想定しない
            return false;
        }
    }
}
