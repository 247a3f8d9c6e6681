/*
 * Serves devices below API 26, which have no notification channels. createBuilder returns a
 * NotificationCompat builder tagged with the given id, or with the default channel id when the id
 * is null. It returns null only when the notification service is unavailable. cleanUpChannels does
 * nothing because there are no channels to tidy.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

class BaseNotification23 extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createBuilder(Context context, String channelId) {
        final NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        if (channelId == null) {
            // Null ids fall back to the platform's default channel id.
            channelId = NotificationChannel.DEFAULT_CHANNEL_ID;
        }
        return new NotificationCompat.Builder(context, channelId);
    }

    @Override
    public final void cleanUpChannels(Context context) {
    }

    public BaseNotification23() {
    }
}
