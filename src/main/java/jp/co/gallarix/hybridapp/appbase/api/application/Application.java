/*
 * Registers the namespace's two no-argument calls, "terminate" and "openApplicationSettings", each
 * as an ApplicationMethod bound to this executor, with index 0 or 1 choosing its action.
 */
package jp.co.gallarix.hybridapp.appbase.api.application;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import methods.ApplicationMethod;

/**
 * hybdrid.application名前空間
 */
public final class Application extends ApiExecutor {
    public Application(@NonNull Context context) {
        super(context);

        registerNoArgMethod("terminate", new ApplicationMethod(this,0));
        registerNoArgMethod("openApplicationSettings", new ApplicationMethod(this,1));
    }
}
