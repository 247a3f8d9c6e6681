/*
 * Binds an ApiExecutor to the given Context for one API namespace by passing the Context straight
 * to the superclass.
 */
package jp.co.gallarix.hybridapp.appbase.api.platform;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * hybrid.platform名前空間; it registers no methods.
 */
public class Platform extends ApiExecutor {
    public Platform(@NonNull Context context) {
        super(context);
    }
}
