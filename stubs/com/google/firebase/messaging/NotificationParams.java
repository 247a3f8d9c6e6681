/*
 * Stand-in for the Firebase Cloud Messaging SDK (NotificationParams of firebase-messaging), which
 * is not served here. Reads the notification part of a message's extras: the "gcm.n." keys, or
 * their older "gcm.notification." form.
 */
package com.google.firebase.messaging;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Copies a message's extras and reads notification fields from them by key, trying the "gcm.n."
 * prefix first and then "gcm.notification.". The number readers and the JSON-backed readers log a
 * warning and return null when a value doesn't parse. A single helper, getJSONArray, feeds the
 * string-array, light-settings and vibration readers. getBoolean counts "1" or "true" in any case
 * as true, and anything else, including a missing key, as false.
 */
public class NotificationParams {
    private final Bundle data;

    public NotificationParams(Bundle data) {
        this.data = new Bundle(data);
    }

    /** Whether the extras carry a notification ("gcm.n.e" is "1"). */
    public static boolean isNotification(Bundle data) {
        return "1".equals(data.getString("gcm.n.e")) || "1".equals(data.getString("gcm.notification.e"));
    }

    public String getString(String key) {
        String value = data.getString("gcm.n." + key);
        return value != null ? value : data.getString("gcm.notification." + key);
    }

    public boolean getBoolean(String key) {
        String value = getString(key);
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    public Integer getInteger(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            Log.w("NotificationParams", "Couldn't parse value of " + key + " into an int: " + value);
            return null;
        }
    }

    public Long getLong(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            Log.w("NotificationParams", "Couldn't parse value of " + key + " into a long: " + value);
            return null;
        }
    }

    /** A JSON array of strings, such as the localization arguments. */
    public String[] getStringArray(String key) {
        JSONArray array = getJSONArray(key);
        if (array == null) {
            return null;
        }
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.optString(i);
        }
        return values;
    }

    /** "light_settings" = ["#rrggbb", on ms, off ms]: colour, on and off time. */
    public int[] getLightSettings() {
        JSONArray array = getJSONArray("light_settings");
        if (array == null || array.length() != 3) {
            return null;
        }
        try {
            return new int[] {Color.parseColor(array.getString(0)), array.getInt(1), array.getInt(2)};
        } catch (JSONException | IllegalArgumentException e) {
            Log.w("NotificationParams", "LightSettings is invalid: " + array);
            return null;
        }
    }

    /** "vibrate_timings" = a JSON array of durations in milliseconds. */
    public long[] getVibrateTimings() {
        JSONArray array = getJSONArray("vibrate_timings");
        if (array == null || array.length() == 0) {
            return null;
        }
        try {
            long[] timings = new long[array.length()];
            for (int i = 0; i < timings.length; i++) {
                timings[i] = array.getLong(i);
            }
            return timings;
        } catch (JSONException e) {
            Log.w("NotificationParams", "User defined vibrateTimings is invalid: " + array);
            return null;
        }
    }

    private JSONArray getJSONArray(String key) {
        String value = getString(key);
        if (value == null) {
            return null;
        }
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            Log.w("NotificationParams", "Malformed JSON for key " + key + ": " + value);
            return null;
        }
    }
}
