/*
 * Maps the script methods getValue and setValue, both taking a JSON object, to PreferencesCall
 * instances with indexes 0 and 1, registering them as soon as an instance is constructed.
 */
package jp.co.gallarix.hybridapp.appbase.api.preferences;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

import preferencescall.PreferencesCall;

/**
 * Settings.
 */
public final class Preferences extends ApiExecutor {
    /**
     * Constructor.
     *
     * @param context
     *        Application Context
     */
    public Preferences(final Context context) {
        super(context);
        registerMethod();
    }

    /**
     * Call method registration
     */
    private void registerMethod() {
        registerObjectArgsMethod("getValue",
                new PreferencesCall(this, 0));
        registerObjectArgsMethod("setValue",
                new PreferencesCall(this, 1));
    }
}
