package jp.co.gallarix.hybridapp.appbase.api;

import android.content.Context;

/**
 * Executor for a class name that no spec registers; it has no methods, so every call answers
 * error 4.
 */
public final class DisabledApi extends ApiExecutor {
    /**
     * Nothing is registered here, which is what makes every call answer error 4.
     */
    public DisabledApi(Context context) {
        super(context);
    }
}
