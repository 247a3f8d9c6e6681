/*
 * Registers notification channels and groups from the ContentsConfig before building
 * notifications, and brings the system's channel list back in line with that config. createBuilder
 * looks up the name, description, group and importance for one channel id, then creates the group
 * and the channel with the NotificationManager. It returns a builder for that channel, or null
 * when something it needs is missing or creation throws. cleanUpChannels walks the channels and
 * groups already on the system, refreshing the ones the config still lists and deleting the rest.
 * Both paths pass group descriptions through setGroupDescription.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.ContentsConfig;
import jp.co.gallarix.hybridapp.appbase.ContentsManager;

import androidx.core.app.NotificationCompat;

class BaseNotification26 extends BaseNotification {
    @Override
    public final NotificationCompat.Builder createBuilder(Context context, String channelId) {
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return null;
        }

        String channelName;
        String channelDescription;
        String channelGroupId;
        int channelImportance;
        // The config is fetched once per call. When it is null, every field takes the else branch
        // and the name stays null, so no channel is created.
        ContentsConfig config = ContentsManager.getInstance().getConfig(context);
        {
            if (config != null) {
                channelName = config.getNotificationChannelName(channelId);
                channelDescription = config.getNotificationChannelDescription(channelId);
                channelGroupId = config.getNotificationChannelGroupId(channelId);
                // Importance values map to platform constants; DEFAULT and any unlisted value fall
                // to the default importance, while HIGH and MAX both give high.
                switch (config.getNotificationChannelImportance(channelId)) {
                    case UNSPECIFIED: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_UNSPECIFIED;
                    }
                    break;
                    case NONE: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_NONE;
                    }
                    break;
                    case MIN: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_MIN;
                    }
                    break;
                    case LOW: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_LOW;
                    }
                    break;
                    case HIGH:
                    case MAX: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_HIGH;
                    }
                    break;
                    default: {
                        channelImportance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
                    }
                    break;
                }
            }
            else {
                channelName = null;
                channelDescription = null;
                channelGroupId = null;
                channelImportance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
            }
        }

        // The name is the only required field, so an id that the config does not know yields null
        // here and the caller gets no builder.
        if (channelName == null) {
            return null;
        }
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelImportance);
        if (channelDescription != null) {
            notificationChannel.setDescription(channelDescription);
        }
        if (channelGroupId != null) {
            // The group is registered before the channel refers to it, and its name is read from
            // the config by group id.
            NotificationChannelGroup notificationChannelGroup = new NotificationChannelGroup(channelGroupId, config.getNotificationChannelGroupName(channelGroupId));
            String channelGroupDescription = config.getNotificationChannelGroupDescription(channelGroupId);
            if (channelGroupDescription != null) {
                setGroupDescription(notificationChannelGroup, channelGroupDescription);
            }
            notificationManager.createNotificationChannelGroup(notificationChannelGroup);
            notificationChannel.setGroup(channelGroupId);
        }
        // Any exception from the platform is swallowed and reported as a null builder, the same
        // result as a missing configuration.
        try {
            notificationManager.createNotificationChannel(notificationChannel);
        }
        catch (Exception e) {
            return null;
        }
        return new NotificationCompat.Builder(context, notificationChannel.getId());
    }

    /**
     * With a null config nothing counts as configured, so every channel and every group is
     * deleted. For example, with channels news and promo on the system and only news in
     * config.notificationChannels, news gets its configured name and description applied again and
     * promo is deleted.
     */
    @Override
    public final void cleanUpChannels(Context context) {
        final android.app.NotificationManager notificationManager = (android.app.NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        ContentsConfig contentsConfig = ContentsManager.getInstance().getConfig(context);

        for (NotificationChannel channel: notificationManager.getNotificationChannels()) {
            String channelId = channel.getId();
            if (contentsConfig != null && contentsConfig.notificationChannels.containsKey(channelId)) {
                // Only the name and description are refreshed; importance and group keep the
                // values the channel already had.
                channel.setName(contentsConfig.getNotificationChannelName(channelId));
                channel.setDescription(contentsConfig.getNotificationChannelDescription(channelId));
                // The list holds copies; creating the channel again updates the system's one.
                notificationManager.createNotificationChannel(channel);

                continue;
            }
            notificationManager.deleteNotificationChannel(channelId);
        }

        for (NotificationChannelGroup channelGroup: notificationManager.getNotificationChannelGroups()) {
            String channelGroupId = channelGroup.getId();
            if (contentsConfig != null && contentsConfig.notificationChannelGroups.containsKey(channelGroupId)) {
                setGroupDescription(channelGroup, contentsConfig.getNotificationChannelGroupDescription(channelGroupId));
                notificationManager.createNotificationChannelGroup(channelGroup);

                continue;
            }
            // A group that the config no longer lists loses its channels first, then the group
            // itself is deleted. This includes channels that the first loop kept because their own
            // ids are configured.
            for (NotificationChannel channel: channelGroup.getChannels()) {
                notificationManager.deleteNotificationChannel(channel.getId());
            }
            notificationManager.deleteNotificationChannelGroup(channelGroupId);
        }
    }

    /**
     * Called with a group and its configured description from both createBuilder and
     * cleanUpChannels. In this class the body is empty and the group is left unchanged.
     */
    public void setGroupDescription(NotificationChannelGroup channelGroup, String channelGroupDescription) {
    }

    public BaseNotification26() {
    }
}
