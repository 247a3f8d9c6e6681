/*
 * Stand-in for the Firebase Cloud Messaging SDK (FirebaseMessagingService of firebase-messaging),
 * which is not served here. A plain Service that turns the intents it is started with into the
 * two callbacks this project overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    /** The action the service is declared with in the manifest. */
    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    /** The action of a new token, with the token in the "token" extra. */
    static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Received messages, which the real service passes to onMessageReceived, are dropped here.
        if (intent != null) {
            if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                onNewToken(intent.getStringExtra("token"));
            } else if (ACTION_MESSAGING_EVENT.equals(intent.getAction())
                    && "deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when messages waiting for this device were deleted on the server. */
    public void onDeletedMessages() {
    }

    /** Called when a new registration token has been issued. */
    public void onNewToken(String token) {
    }
}
