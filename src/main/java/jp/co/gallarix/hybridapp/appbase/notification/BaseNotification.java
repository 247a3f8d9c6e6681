/*
 * Provides one process-wide notification helper whose concrete class depends on the device's API
 * level: BaseNotification23 below O, BaseNotification26 below P, and BaseNotification28 otherwise.
 * The choice is made once, in InstanceHolder's static initializer, when getInstance is first used.
 * Callers then build notifications and tidy channels through the two abstract methods.
 */
package jp.co.gallarix.hybridapp.appbase.notification;

import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public abstract class BaseNotification {
    public static BaseNotification getInstance() {
        return InstanceHolder.instance;
    }

    public static final class InstanceHolder {
        public static BaseNotification instance;

        static {
            int apiLevel = Build.VERSION.SDK_INT;
            if (apiLevel < Build.VERSION_CODES.O) {
                instance = new BaseNotification23();
            }
            else if (apiLevel < Build.VERSION_CODES.P) {
                instance = new BaseNotification26();
            }
            else {
                instance = new BaseNotification28();
            }
        }
    }

    public abstract NotificationCompat.Builder createBuilder(Context context, String channelId);

    public abstract void cleanUpChannels(Context context);
}
