package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * WebViewClient for API level 27 and later; ContentsFragment picks it by API level.
 */
class ContentsWebViewClient27 extends ContentsWebViewClient26 {

    /**
     * Adds nothing in this file; construction passes straight to ContentsWebViewClient26.
     */
    public ContentsWebViewClient27(final Context context, final ApiBridge apiBridge) {
        super(context, apiBridge);
    }
}
