/*
 * Exposes notification settings and permission calls to script code. It looks up the plugin
 * registered under "notification" and keeps it only when it implements INotificationPlugin. It
 * then maps three method names to NotificationCall instances indexed 0 to 2. The plugin field
 * stays null when no matching plugin is found, so code that reads it must allow for that.
 */
package jp.co.gallarix.hybridapp.appbase.api.notification;

import android.content.Context;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.plugin.IPluginBase;
import jp.co.gallarix.hybridapp.appbase.plugin.PluginManager;
import jp.co.gallarix.hybridapp.appbase.plugin.notification.INotificationPlugin;

import notificationcall.NotificationCall;

/**
 * Notification.
 */
public final class Notification extends ApiExecutor {
    /**
     * Notification plugin.
     */
    public INotificationPlugin notificationPlugin;

    /**
     * Constructor.
     *
     * @param context
     *        Application Context
     */
    public Notification(final Context context) {
        super(context);
        // Initialization runs before registration, so the plugin field is already settled when the
        // calls are wired up.
        initialize();
        registerMethod();
    }

    /**
     * Initialization.
     */
    private void initialize() {
        // Get plugin.
        IPluginBase plugin = PluginManager.getInstance()
                .getPlugin("notification");
        if (plugin instanceof INotificationPlugin) {
            notificationPlugin = (INotificationPlugin) plugin;
        }
    }

    /**
     * Call method registration
     */
    private void registerMethod() {
        registerNoArgMethod("showNotificationSettings",
                new NotificationCall(this, 0));
        registerObjectArgsMethod("requestAuthorization",
                new NotificationCall(this, 1));
        registerNoArgMethod("getNotificationStatus",
                new NotificationCall(this, 2));
    }
}
