/*
 * Binds an ApiExecutor to the given Context for one API namespace by passing the Context straight
 * to the superclass.
 */
package jp.co.gallarix.hybridapp.appbase.api.event;

import android.content.Context;

import androidx.annotation.NonNull;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * hybrid.event名前空間; it registers no methods.
 */
public class Event extends ApiExecutor {
    public Event(@NonNull Context context) {
        super(context);
    }
}
