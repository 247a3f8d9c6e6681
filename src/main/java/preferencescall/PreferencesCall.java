package preferencescall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.NoSuchElementException;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Code 0 getValue {key}, any other code setValue {key, value}. A value is kept as the JSON text of
 * a one-element array, so strings, numbers, booleans, objects and arrays come back as they were
 * given; an unknown key gives null.
 */
public final class PreferencesCall implements ApiExecutor.ObjectArgsMethod {
    public final Preferences preferences;
    public final int code;

    public PreferencesCall(Preferences preferences, int code) {
        this.code = code;
        this.preferences = preferences;
    }

    @Override
    public final void invoke(String callbackId, JSONObject data) {
        // Every Preferences call shares the file "api_preferences"; renaming it leaves earlier
        // values behind.
        SharedPreferences sharedPreferences =
                this.preferences.context.getSharedPreferences("api_preferences", Context.MODE_PRIVATE);
        try {
            // The key is read before the code is looked at, so both operations reject with code 1
            // when it is missing.
            String key = JSONUtilities.readOptionalString("key", data).get();
            switch (this.code) {
                case 0: {
                    // Stored text that is not a JSON array throws JSONException here, which
                    // answers with code 1.
                    String stored = sharedPreferences.getString(key, null);
                    this.preferences.invokeSuccessCallback(callbackId,
                            stored != null ? new JSONArray(stored).get(0) : null);
                    break;
                }
                default: {
                    // get() throws JSONException when "value" is absent.
                    String stored = new JSONArray().put(data.get("value")).toString();
                    // For example, true is stored as [true] and "a" as ["a"]. apply() writes in
                    // the background, so success is sent before the value reaches disk.
                    sharedPreferences.edit().putString(key, stored).apply();
                    this.preferences.invokeSuccessCallback(callbackId);
                    break;
                }
            }
        } catch (JSONException | NoSuchElementException e) {
            this.preferences.rejectWithCode(1, callbackId);
        }
    }
}
