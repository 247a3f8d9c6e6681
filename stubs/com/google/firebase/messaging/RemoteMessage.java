/*
 * Stand-in for the Firebase Cloud Messaging SDK (RemoteMessage of firebase-messaging), which is not
 * served here. Only its Notification, read from a message's NotificationParams, is used.
 */
package com.google.firebase.messaging;

import android.net.Uri;

/**
 * Builds a Notification by reading each field once from NotificationParams, preferring "sound2"
 * over "sound" and "link_android" over "link". The image is kept as a string and parsed into a Uri
 * on each getImageUrl call. Because of the private constructor and the missing getNotification, a
 * RemoteMessage can't be created here. In the SDK, by contrast, a RemoteMessage is built from a
 * message Bundle and hands out its Notification from getNotification.
 */
public final class RemoteMessage {
    private RemoteMessage() {
    }

    /** The notification part of a message. */
    public static class Notification {
        private final String title;
        private final String titleLocalizationKey;
        private final String[] titleLocalizationArgs;
        private final String body;
        private final String bodyLocalizationKey;
        private final String[] bodyLocalizationArgs;
        private final String icon;
        private final String imageUrl;
        private final String sound;
        private final String tag;
        private final String color;
        private final String clickAction;
        private final String channelId;
        private final Uri link;
        private final String ticker;
        private final boolean sticky;
        private final boolean localOnly;
        private final boolean defaultSound;
        private final boolean defaultVibrateSettings;
        private final boolean defaultLightSettings;
        private final Integer notificationPriority;
        private final Integer visibility;
        private final Integer notificationCount;
        private final Long eventTime;
        private final int[] lightSettings;
        private final long[] vibrateTimings;

        /**
         * This constructor is public here, unlike the SDK, where only RemoteMessage itself builds
         * a Notification.
         */
        public Notification(NotificationParams params) {
            title = params.getString("title");
            titleLocalizationKey = params.getString("title_loc_key");
            titleLocalizationArgs = params.getStringArray("title_loc_args");
            body = params.getString("body");
            bodyLocalizationKey = params.getString("body_loc_key");
            bodyLocalizationArgs = params.getStringArray("body_loc_args");
            icon = params.getString("icon");
            imageUrl = params.getString("image");
            String sound2 = params.getString("sound2");
            sound = sound2 != null ? sound2 : params.getString("sound");
            tag = params.getString("tag");
            color = params.getString("color");
            clickAction = params.getString("click_action");
            channelId = params.getString("android_channel_id");
            String linkAndroid = params.getString("link_android");
            String linkString = linkAndroid != null ? linkAndroid : params.getString("link");
            link = linkString != null ? Uri.parse(linkString) : null;
            ticker = params.getString("ticker");
            sticky = params.getBoolean("sticky");
            localOnly = params.getBoolean("local_only");
            defaultSound = params.getBoolean("default_sound");
            defaultVibrateSettings = params.getBoolean("default_vibrate_timings");
            defaultLightSettings = params.getBoolean("default_light_settings");
            notificationPriority = params.getInteger("notification_priority");
            visibility = params.getInteger("visibility");
            notificationCount = params.getInteger("notification_count");
            eventTime = params.getLong("event_time");
            lightSettings = params.getLightSettings();
            vibrateTimings = params.getVibrateTimings();
        }

        public String getTitle() {
            return title;
        }

        public String getTitleLocalizationKey() {
            return titleLocalizationKey;
        }

        public String[] getTitleLocalizationArgs() {
            return titleLocalizationArgs;
        }

        public String getBody() {
            return body;
        }

        public String getBodyLocalizationKey() {
            return bodyLocalizationKey;
        }

        public String[] getBodyLocalizationArgs() {
            return bodyLocalizationArgs;
        }

        public String getIcon() {
            return icon;
        }

        public Uri getImageUrl() {
            return imageUrl != null ? Uri.parse(imageUrl) : null;
        }

        public String getSound() {
            return sound;
        }

        public String getTag() {
            return tag;
        }

        public String getColor() {
            return color;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getChannelId() {
            return channelId;
        }

        public Uri getLink() {
            return link;
        }

        public String getTicker() {
            return ticker;
        }

        public boolean getSticky() {
            return sticky;
        }

        public boolean getLocalOnly() {
            return localOnly;
        }

        public boolean getDefaultSound() {
            return defaultSound;
        }

        public boolean getDefaultVibrateSettings() {
            return defaultVibrateSettings;
        }

        public boolean getDefaultLightSettings() {
            return defaultLightSettings;
        }

        public Integer getNotificationPriority() {
            return notificationPriority;
        }

        public Integer getVisibility() {
            return visibility;
        }

        public Integer getNotificationCount() {
            return notificationCount;
        }

        public Long getEventTime() {
            return eventTime;
        }

        public int[] getLightSettings() {
            return lightSettings;
        }

        public long[] getVibrateTimings() {
            return vibrateTimings;
        }
    }
}
