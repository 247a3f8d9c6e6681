/*
 * Adds nothing to ContentsWebChromeClient; its constructor only passes the context and bridge on.
 */
package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiBridge;

/**
 * The WebChromeClient that ContentsFragment installs.
 */
class ContentsWebChromeClient23 extends ContentsWebChromeClient {

    public ContentsWebChromeClient23(Context context, ApiBridge apiBridge) {
        super(context, apiBridge);
    }
}
