/*
 * Forwards two Firebase Cloud Messaging service callbacks to the messaging plugin's listeners.
 * Each callback fetches the plugin, creating it on first use, and returns quietly if none is
 * available. It then calls every non-null listener in the matching list while holding that list's
 * lock.
 */
package jp.co.gallarix.hybridapp.appbase.plugin.firebase_messaging;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.Iterator;

import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;

public class MessagingService extends FirebaseMessagingService {
    @Override
    public final void onDeletedMessages() {
        // getPlugin may construct the plugin here, which runs its onCreate and opens the database
        // before any listener is called.
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = null;
        if (plugin instanceof FirebaseMessagingPlugin) {
            messagingPlugin = (FirebaseMessagingPlugin)plugin;
        }
        if (messagingPlugin == null) {
            return;
        }

        synchronized (messagingPlugin.deletedMessagesListeners) {
            Iterator it = messagingPlugin.deletedMessagesListeners.iterator();
            while (it.hasNext()) {
                FirebaseMessagingPlugin.OnDeletedMessagesListener listener = (FirebaseMessagingPlugin.OnDeletedMessagesListener)it.next();
                // Null entries are skipped rather than stopping the loop.
                if (listener == null) {
                    continue;
                }
                listener.onDeletedMessages();
            }
        }
    }

    @Override
    public final void onNewToken(String token) {
        IPluginBase plugin = PluginManager.getInstance().getPlugin("firebase_messaging");
        FirebaseMessagingPlugin messagingPlugin = null;
        if (plugin instanceof FirebaseMessagingPlugin) {
            messagingPlugin = (FirebaseMessagingPlugin)plugin;
        }
        if (messagingPlugin == null) {
            return;
        }

        synchronized (messagingPlugin.newTokenListeners) {
            Iterator it = messagingPlugin.newTokenListeners.iterator();
            while (it.hasNext()) {
                FirebaseMessagingPlugin.OnNewTokenListener listener = (FirebaseMessagingPlugin.OnNewTokenListener)it.next();
                if (listener == null) {
                    continue;
                }
                // Each listener receives the token unchanged; this service does not store it.
                listener.onNewToken(token);
            }
        }
    }
}
