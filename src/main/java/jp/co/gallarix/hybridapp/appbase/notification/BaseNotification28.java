package jp.co.gallarix.hybridapp.appbase.notification;

import android.app.NotificationChannelGroup;

/**
 * Variant for API 28 and up, where a channel group also carries a description.
 */
class BaseNotification28 extends BaseNotification26 {
    /**
     * NotificationChannelGroup.setDescription exists only from API 28, so only this variant calls
     * it.
     */
    @Override
    public final void setGroupDescription(NotificationChannelGroup channelGroup, String channelGroupDescription) {
        channelGroup.setDescription(channelGroupDescription);
    }

    public BaseNotification28() {
    }
}
