/*
 * Exposes nine named operations through the ApiExecutor registry. The constructor binds each name
 * to a WebViewCall that holds this executor and its own index from 0 to 8. Six names are
 * registered as taking no arguments; loadUrl, clearCache and setTextZoom are registered as taking
 * object arguments.
 */
package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import webviewcall.WebViewCall;

public final class WebView extends ApiExecutor {
    public WebView(Context context) {
        super(context);
        this.registerNoArgMethod("goBack", new WebViewCall(this, 0));
        this.registerNoArgMethod("goForward", new WebViewCall(this, 1));
        this.registerNoArgMethod("reload", new WebViewCall(this, 2));
        this.registerObjectArgsMethod("loadUrl", new WebViewCall(this, 3));
        this.registerNoArgMethod("canGoBack", new WebViewCall(this, 4));
        this.registerNoArgMethod("canGoForward", new WebViewCall(this, 5));
        this.registerObjectArgsMethod("clearCache", new WebViewCall(this, 6));
        this.registerNoArgMethod("getTextZoom", new WebViewCall(this, 7));
        this.registerObjectArgsMethod("setTextZoom", new WebViewCall(this, 8));
    }
}
