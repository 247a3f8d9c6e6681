package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * WebViewClient for API level 24 and later; ContentsFragment picks it by API level.
 */
class ContentsWebViewClient24 extends ContentsWebViewClient23 {

    /**
     * Adds nothing in this file; construction passes straight to ContentsWebViewClient23.
     */
    public ContentsWebViewClient24(final Context context, final ApiBridge apiBridge) {
        super(context, apiBridge);
    }
}
