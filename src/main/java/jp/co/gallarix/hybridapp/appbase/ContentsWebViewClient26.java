package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * WebViewClient for API level 26 and later; ContentsFragment picks it by API level.
 */
class ContentsWebViewClient26 extends ContentsWebViewClient24 {

    /**
     * Adds nothing in this file; construction passes straight to ContentsWebViewClient24.
     */
    public ContentsWebViewClient26(final Context context, final ApiBridge apiBridge) {
        super(context, apiBridge);
    }
}
