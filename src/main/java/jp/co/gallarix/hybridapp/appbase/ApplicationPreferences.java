package jp.co.gallarix.hybridapp.appbase;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Application-wide values kept in SharedPreferences.
 */
public final class ApplicationPreferences {
    private static String cachedUuid;

    /**
     * The install UUID; it is created and stored on first use.
     */
    public static synchronized String getUuid(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (null == uuid) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but later reads in this process see the
            // value at once.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * The same value as getUuid, read from the preferences only once per process.
     */
    public static synchronized String getCachedUUID(Context context) {
        // Once set, the cache is returned even if the stored value changes later.
        if (null == cachedUuid) {
            cachedUuid = getUuid(context);
        }
        return cachedUuid;
    }
}
