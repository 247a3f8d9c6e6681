/*
 * Binds an ApiExecutor to the given Context for one API namespace by passing the Context straight
 * to the superclass.
 */
package jp.co.gallarix.hybridapp.appbase.api.launcher;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * hybrid.launcher名前空間; it registers no methods.
 */
public class Launcher extends ApiExecutor {
    public Launcher(@NonNull Context context) {
        super(context);
    }
}
