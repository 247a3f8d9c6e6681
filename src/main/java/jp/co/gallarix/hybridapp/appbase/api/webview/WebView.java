package jp.co.gallarix.hybridapp.appbase.api.webview;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import y1.a_2;

/**
 * Exposes WebView navigation, cache and text-zoom operations by name; each registered handler is
 * built with this executor and a distinct index from 0 to 8, so names and indices must stay
 * paired.
 */
public final class WebView extends ApiExecutor {
    public WebView(Context context) {
        super(context);
        this.registerNoArgMethod("goBack", new a_2(this,  0));
        this.registerNoArgMethod("goForward", new a_2(this,  1));
        this.registerNoArgMethod("reload", new a_2(this,  2));
        this.registerObjectArgsMethod("loadUrl", new a_2(this,  3));
        this.registerNoArgMethod("canGoBack", new a_2(this,  4));
        this.registerNoArgMethod("canGoForward", new a_2(this,  5));
        this.registerObjectArgsMethod("clearCache", new a_2(this,  6));
        this.registerNoArgMethod("getTextZoom", new a_2(this,  7));
        this.registerObjectArgsMethod("setTextZoom", new a_2(this,  8));
    }
}
