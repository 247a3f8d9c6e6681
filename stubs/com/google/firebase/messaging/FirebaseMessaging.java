/*
 * Stand-in for the Firebase Cloud Messaging SDK (FirebaseMessaging of firebase-messaging), which
 * is not served here. It issues a registration token and keeps it until it is deleted, records
 * the topic subscriptions and stores the auto-init and delivery-metrics flags, all in the
 * "com.google.firebase.messaging" preferences of the default FirebaseApp's context. Results are
 * Tasks of the served com.google.android.gms.tasks.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");

    private static final SecureRandom RANDOM = new SecureRandom();

    private static FirebaseMessaging instance;

    private final FirebaseApp app;

    private final SharedPreferences preferences;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
        this.preferences = app.getApplicationContext()
                .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
    }

    public static synchronized FirebaseMessaging getInstance() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (instance == null || instance.app != app) {
            instance = new FirebaseMessaging(app);
        }
        return instance;
    }

    /**
     * Returns the registration token, issuing a new one (and telling the messaging service) when
     * none is kept.
     */
    public Task<String> getToken() {
        String token;
        boolean issued = false;
        synchronized (this) {
            token = preferences.getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[96];
                RANDOM.nextBytes(bytes);
                token = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                // Unlike the real SDK, which gets the token from the messaging servers, this token
                // is random local bytes, and the returned task is already complete.
                preferences.edit().putString("token", token).commit();
                issued = true;
            }
        }
        if (issued) {
            sendNewToken(token);
        }
        return Tasks.forResult(token);
    }

    /** Deletes the kept token; the next getToken issues a new one. */
    public Task<Void> deleteToken() {
        synchronized (this) {
            preferences.edit().remove("token").commit();
        }
        return Tasks.forResult(null);
    }

    public boolean isAutoInitEnabled() {
        return preferences.getBoolean("auto_init", true);
    }

    /** Stores the flag; enabling it makes sure a token exists, as an automatic start would. */
    public void setAutoInitEnabled(boolean enable) {
        preferences.edit().putBoolean("auto_init", enable).apply();
        if (enable) {
            getToken();
        }
    }

    public boolean deliveryMetricsExportToBigQueryEnabled() {
        return preferences.getBoolean("export_to_big_query", false);
    }

    public void setDeliveryMetricsExportToBigQuery(boolean enable) {
        preferences.edit().putBoolean("export_to_big_query", enable).apply();
    }

    public Task<Void> subscribeToTopic(String topic) {
        return updateTopics(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return updateTopics(topic, false);
    }

    /**
     * Records or drops a topic (a leading "/topics/" is not part of the name); an invalid name
     * fails the task.
     */
    private synchronized Task<Void> updateTopics(String topic, boolean subscribe) {
        if (topic != null && topic.startsWith("/topics/")) {
            topic = topic.substring("/topics/".length());
        }
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        Set<String> topics = new HashSet<>(preferences.getStringSet("topics", new HashSet<String>()));
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        // Topics are only kept in local preferences; the real SDK sends each subscription to the
        // servers.
        preferences.edit().putStringSet("topics", topics).commit();
        return Tasks.forResult(null);
    }

    /** Starts the app's messaging service (declared with MESSAGING_EVENT) with the new token. */
    private void sendNewToken(String token) {
        Context context = app.getApplicationContext();
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        ResolveInfo service = context.getPackageManager().resolveService(intent, 0);
        if (service == null) {
            return;
        }
        intent.setAction(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .setClassName(context, service.serviceInfo.name)
                .putExtra("token", token);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // A background app may not start services; the token is kept all the same.
        }
    }
}
