package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationManager;
import android.content.Context;

import x.s_2;

/**
 * Variant for API levels without notification channels, so the channel id is only passed through
 * to the builder.
 */
class BaseNotification23 extends BaseNotification {
    @Override
    public final s_2 createBuilder(Context context, String channelId) {
        // A missing notification service yields null instead of a builder.
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        if (channelId == null) {
            // Null ids fall back to a fixed default channel name.
            channelId = "miscellaneous";
        }
        return new s_2(context, channelId);
    }

    /**
     * Nothing to clean up when the platform has no channels.
     */
    @Override
    public final void cleanUpChannels(Context context) {
    }

    public BaseNotification23() {
    }
}
