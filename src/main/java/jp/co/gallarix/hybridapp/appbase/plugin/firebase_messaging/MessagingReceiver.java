/*
 * Turns each received push broadcast into a JSON-like map, stores it in the messaging plugin's
 * LevelDB under a fresh id, and hands it to every registered message listener. onReceive reads the
 * intent extras, copies the sender, routing and timing fields, and collects the non-reserved
 * string extras as data. It maps priorities to numbers and, for notification extras, builds a
 * notification map through the Firebase NotificationParams and RemoteMessage.Notification classes.
 * Two paths share this flow, one for messages whose priority was reduced and one for the rest.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import jp.co.gallarix.hybridapp.LevelDB;
import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.google.firebase.messaging.NotificationParams;
import com.google.firebase.messaging.RemoteMessage;

public class MessagingReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        // The intent must carry extras, because extras is used below without a null check.
        final Bundle extras = intent.getExtras();

        // Fetching the plugin creates it on first use, which opens its database. If no messaging
        // plugin is available, the broadcast is ignored and nothing is stored.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = null;
        if (plugin instanceof FirebaseMessagingPlugin) {
            messagingPlugin = (FirebaseMessagingPlugin)plugin;
        }
        if (messagingPlugin == null) {
            return;
        }

        // The keys of this map are the names that listeners and the stored JSON see. Optional
        // fields are added only when present in the extras.
        HashMap<String, Object> messageJson = new HashMap();

        // senderId, from and to are copied from their extras unchanged and left out when absent.
        String senderId = extras.getString("google.c.sender.id");
        if (senderId != null) {
            messageJson.put("senderId", senderId);
        }
        String from = extras.getString("from");
        if (from != null) {
            messageJson.put("from", from);
        }
        String to = extras.getString("google.to");
        if (to != null) {
            messageJson.put("to", to);
        }

        // Only String extras become data, and reserved keys are skipped: anything prefixed google.
        // or gcm., plus from, message_type and collapse_key. For example, extras {from: "x",
        // google.message_id: "m1", score: "10", gcm.n.title: "T"} give data {score: "10"}.
        SimpleArrayMap dataJson = new ArrayMap();
        for (String key: extras.keySet()) {
            Object o = extras.get(key);
            if (o instanceof String) {
                String value = (String)o;
                if ((key.startsWith("google.") || key.startsWith("gcm.")) || (key.equals("from") || key.equals("message_type") || key.equals("collapse_key"))) {
                    continue;
                }
                dataJson.put(key, value);
            }
        }
        messageJson.put("data", dataJson);

        // collapse_key was kept out of data above and appears only here, as collapseKey.
        String collapseKey = extras.getString("collapse_key");
        if (collapseKey != null) {
            messageJson.put("collapseKey", collapseKey);
        }
        // The id prefers google.message_id and falls back to message_id; with neither, the message
        // has no messageId key.
        String messageId = extras.getString("google.message_id");
        if (messageId == null) {
            messageId = extras.getString("message_id");
        }
        if (messageId != null) {
            messageJson.put("messageId", messageId);
        }
        // message_type is likewise kept out of data and stored only as messageType.
        String messageType = extras.getString("message_type");
        if (messageType != null) {
            messageJson.put("messageType", messageType);
        }

        // The sent time may arrive as a Long or as a numeric String. For example, "12345" parses
        // to 12345. An unparseable value is logged and 0 is kept, as it is when the key is absent.
        long sentTime = 0;
        Object o = extras.get("google.sent_time");
        if (o instanceof Long) {
            sentTime = (Long) o;
        }
        else if (o instanceof String) {
            try {
                sentTime = Long.parseLong((String)o);
            }
            catch (NumberFormatException ignored) {
                Log.w("FirebaseMessaging", "Invalid sent time: " + o);
            }
        }
        messageJson.put("sentTime", sentTime);

        // TTL follows the same rule with Integer: an Integer or a parsable String is used, and
        // anything else leaves 0.
        int ttl = 0;
        o = extras.get("google.ttl");
        if (o instanceof Integer) {
            ttl = (Integer) o;
        }
        else if (o instanceof String) {
            try {
                ttl = Integer.parseInt((String)o);
            }
            catch (NumberFormatException ignored) {
                Log.w("FirebaseMessaging", "Invalid TTL: " + o);
            }
        }
        messageJson.put("ttl", ttl);

        // The original priority comes from google.original_priority, else from google.priority. It
        // maps high to 1, normal to 2, and anything else, including absence, to 0.
        String priorityString = extras.getString("google.original_priority");
        if (priorityString == null) {
            priorityString = extras.getString("google.priority");
        }
        int priority = 0;
        if ("high".equals(priorityString)) {
            priority = 1;
        }
        else if ("normal".equals(priorityString)) {
            priority = 2;
        }
        messageJson.put("originalPriority", priority);

        // The delivered priority uses google.delivered_priority when present. Without it, a
        // google.priority_reduced value of "1" forces priority 2 and takes the early-returning
        // path below; otherwise google.priority is used. For example, no delivered priority, no
        // flag and google.priority "high" give priority 1.
        priorityString = extras.getString("google.delivered_priority");
        if (priorityString == null) {
            if ("1".equals(extras.getString("google.priority_reduced"))) {
                priority = 2;
                messageJson.put("priority", priority);

                // From here to the return, this path repeats the notification, storage and
                // dispatch steps of the main path exactly, so a change to one must be made in
                // both.
                NotificationParams notificationParams = null;
                // The notification map is built only for notification extras; otherwise the
                // message has no notification key.
                if (NotificationParams.isNotification(extras)) {
                    notificationParams = new NotificationParams(extras);
                }

                RemoteMessage.Notification notification = null;
                if (notificationParams != null) {
                    // A Notification view is built over the parsed params and read field by field
                    // below.
                    notification = new RemoteMessage.Notification(notificationParams);
                }
                if (notification != null) {
                    HashMap<String, Object> notificationJson = new HashMap();

                    String title = notification.getTitle();
                    if (title != null) {
                        notificationJson.put("title", title);
                    }
                    String titleLocalizationKey = notification.getTitleLocalizationKey();
                    if (titleLocalizationKey != null) {
                        notificationJson.put("titleLocalizationKey", titleLocalizationKey);
                    }
                    String[] titleLocalizationArgs = notification.getTitleLocalizationArgs();
                    if (titleLocalizationArgs != null) {
                        notificationJson.put("titleLocalizationArgs", titleLocalizationArgs);
                    }
                    String body = notification.getBody();
                    if (body != null) {
                        notificationJson.put("body", body);
                    }
                    String bodyLocalizationKey = notification.getBodyLocalizationKey();
                    if (bodyLocalizationKey != null) {
                        notificationJson.put("bodyLocalizationKey", bodyLocalizationKey);
                    }
                    String[] bodyLocalizationArgs = notification.getBodyLocalizationArgs();
                    if (bodyLocalizationArgs != null) {
                        notificationJson.put("bodyLocalizationArgs", bodyLocalizationArgs);
                    }
                    String icon = notification.getIcon();
                    if (icon != null) {
                        notificationJson.put("icon", icon);
                    }
                    // Uri values are stored in their string form.
                    Uri imageUrl = notification.getImageUrl();
                    if (imageUrl != null) {
                        notificationJson.put("imageUrl", imageUrl.toString());
                    }
                    String sound = notification.getSound();
                    if (sound != null) {
                        notificationJson.put("sound", sound);
                    }
                    String tag = notification.getTag();
                    if (tag != null) {
                        notificationJson.put("tag", tag);
                    }
                    String color = notification.getColor();
                    if (color != null) {
                        notificationJson.put("color", color);
                    }
                    String clickAction = notification.getClickAction();
                    if (clickAction != null) {
                        notificationJson.put("clickAction", clickAction);
                    }
                    String channelId = notification.getChannelId();
                    if (channelId != null) {
                        notificationJson.put("channelId", channelId);
                    }
                    Uri link = notification.getLink();
                    if (link != null) {
                        notificationJson.put("link", link.toString());
                    }
                    String ticker = notification.getTicker();
                    if (ticker != null) {
                        notificationJson.put("ticker", ticker);
                    }
                    // These flags are always written, unlike the surrounding fields, which are
                    // added only when set.
                    notificationJson.put("sticky", notification.getSticky());
                    notificationJson.put("localOnly", notification.getLocalOnly());
                    notificationJson.put("defaultSound", notification.getDefaultSound());
                    notificationJson.put("defaultVibrateSettings", notification.getDefaultVibrateSettings());
                    notificationJson.put("defaultLightSettings", notification.getDefaultLightSettings());
                    // The Integer and Long getters return null when the field is unset, and such
                    // fields are left out.
                    Integer notificationPriority = notification.getNotificationPriority();
                    if (notificationPriority != null) {
                        notificationJson.put("notificationPriority", notificationPriority);
                    }
                    Integer visibility = notification.getVisibility();
                    if (visibility != null) {
                        notificationJson.put("visibility", visibility);
                    }
                    Integer notificationCount = notification.getNotificationCount();
                    if (notificationCount != null) {
                        notificationJson.put("notificationCount", notificationCount);
                    }
                    Long eventTime = notification.getEventTime();
                    if (eventTime != null) {
                        notificationJson.put("eventTime", eventTime);
                    }
                    // Arrays are stored as Java arrays; how they appear in the stored string
                    // depends on JSONUtilities.
                    int[] lightSettings = notification.getLightSettings();
                    if (lightSettings != null) {
                        notificationJson.put("lightSettings", lightSettings);
                    }
                    long[] vibrateTimings = notification.getVibrateTimings();
                    if (vibrateTimings != null) {
                        notificationJson.put("vibrateTimings", vibrateTimings);
                    }

                    messageJson.put("notification", notificationJson);
                }

                // The id is a random UUID with its hyphens removed, giving 32 hex characters. It
                // is separate from the Firebase messageId and serves both as the database key and
                // as the id listeners receive.
                String receivedMessageId = UUID.randomUUID().toString().replace("-", "").toLowerCase();

                // With no open database the message is not stored, but listeners are still
                // notified.
                synchronized (messagingPlugin.lock) {
                    if (messagingPlugin.database != null) {
                        messagingPlugin.database.put(receivedMessageId, JSONUtilities.toJsonString(messageJson));
                    }
                }

                // Listeners run on the receiving thread while the list's monitor is held, so other
                // threads that add or remove listeners wait until dispatch ends. Every listener
                // receives the same map instance.
                synchronized (messagingPlugin.messageListeners) {
                    Iterator it = messagingPlugin.messageListeners.iterator();
                    while (it.hasNext()) {
                        FirebaseMessagingPlugin.OnMessageReceivedListener listener = (FirebaseMessagingPlugin.OnMessageReceivedListener) it.next();
                        listener.onMessageReceived(receivedMessageId, messageJson);
                    }
                }

                // Returning here keeps the main path below from storing and dispatching the
                // message a second time.
                return;
            }
            // Reached only when no delivered priority exists and the reduced flag is not "1".
            priorityString = extras.getString("google.priority");
        }
        // Priority is recomputed from priorityString, which holds either the delivered priority or
        // google.priority, using the same mapping as the original priority.
        priority = 0;
        if ("high".equals(priorityString)) {
            priority = 1;
        }
        else if ("normal".equals(priorityString)) {
            priority = 2;
        }
        messageJson.put("priority", priority);

        NotificationParams notificationParams = null;
        if (NotificationParams.isNotification(extras)) {
            notificationParams = new NotificationParams(extras);
        }

        RemoteMessage.Notification notification = null;
        if (notificationParams != null) {
            notification = new RemoteMessage.Notification(notificationParams);
        }
        if (notification != null) {
            HashMap<String, Object> notificationJson = new HashMap();

            String title = notification.getTitle();
            if (title != null) {
                notificationJson.put("title", title);
            }
            String titleLocalizationKey = notification.getTitleLocalizationKey();
            if (titleLocalizationKey != null) {
                notificationJson.put("titleLocalizationKey", titleLocalizationKey);
            }
            String[] titleLocalizationArgs = notification.getTitleLocalizationArgs();
            if (titleLocalizationArgs != null) {
                notificationJson.put("titleLocalizationArgs", titleLocalizationArgs);
            }
            String body = notification.getBody();
            if (body != null) {
                notificationJson.put("body", body);
            }
            String bodyLocalizationKey = notification.getBodyLocalizationKey();
            if (bodyLocalizationKey != null) {
                notificationJson.put("bodyLocalizationKey", bodyLocalizationKey);
            }
            String[] bodyLocalizationArgs = notification.getBodyLocalizationArgs();
            if (bodyLocalizationArgs != null) {
                notificationJson.put("bodyLocalizationArgs", bodyLocalizationArgs);
            }
            String icon = notification.getIcon();
            if (icon != null) {
                notificationJson.put("icon", icon);
            }
            Uri imageUrl = notification.getImageUrl();
            if (imageUrl != null) {
                notificationJson.put("imageUrl", imageUrl.toString());
            }
            String sound = notification.getSound();
            if (sound != null) {
                notificationJson.put("sound", sound);
            }
            String tag = notification.getTag();
            if (tag != null) {
                notificationJson.put("tag", tag);
            }
            String color = notification.getColor();
            if (color != null) {
                notificationJson.put("color", color);
            }
            String clickAction = notification.getClickAction();
            if (clickAction != null) {
                notificationJson.put("clickAction", clickAction);
            }
            String channelId = notification.getChannelId();
            if (channelId != null) {
                notificationJson.put("channelId", channelId);
            }
            Uri link = notification.getLink();
            if (link != null) {
                notificationJson.put("link", link.toString());
            }
            String ticker = notification.getTicker();
            if (ticker != null) {
                notificationJson.put("ticker", ticker);
            }
            // Both paths write the same keys, so stored records have one shape whichever path
            // produced them.
            notificationJson.put("sticky", notification.getSticky());
            notificationJson.put("localOnly", notification.getLocalOnly());
            notificationJson.put("defaultSound", notification.getDefaultSound());
            notificationJson.put("defaultVibrateSettings", notification.getDefaultVibrateSettings());
            notificationJson.put("defaultLightSettings", notification.getDefaultLightSettings());
            Integer notificationPriority = notification.getNotificationPriority();
            if (notificationPriority != null) {
                notificationJson.put("notificationPriority", notificationPriority);
            }
            Integer visibility = notification.getVisibility();
            if (visibility != null) {
                notificationJson.put("visibility", visibility);
            }
            Integer notificationCount = notification.getNotificationCount();
            if (notificationCount != null) {
                notificationJson.put("notificationCount", notificationCount);
            }
            Long eventTime = notification.getEventTime();
            if (eventTime != null) {
                notificationJson.put("eventTime", eventTime);
            }
            int[] lightSettings = notification.getLightSettings();
            if (lightSettings != null) {
                notificationJson.put("lightSettings", lightSettings);
            }
            long[] vibrateTimings = notification.getVibrateTimings();
            if (vibrateTimings != null) {
                notificationJson.put("vibrateTimings", vibrateTimings);
            }

            messageJson.put("notification", notificationJson);
        }

        // Each broadcast gets a new random id, so a redelivered message is stored again under a
        // different key.
        String receivedMessageId = UUID.randomUUID().toString().replace("-", "").toLowerCase();

        synchronized (messagingPlugin.lock) {
            if (messagingPlugin.database != null) {
                messagingPlugin.database.put(receivedMessageId, JSONUtilities.toJsonString(messageJson));
            }
        }

        // Storage happens before dispatch, so when the database was open the record already exists
        // by the time listeners are called.
        synchronized (messagingPlugin.messageListeners) {
            Iterator it = messagingPlugin.messageListeners.iterator();
            while (it.hasNext()) {
                FirebaseMessagingPlugin.OnMessageReceivedListener listener = (FirebaseMessagingPlugin.OnMessageReceivedListener) it.next();
                listener.onMessageReceived(receivedMessageId, messageJson);
            }
        }
    }
}
