package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;

/**
 * Local notification.
 */
public final class LocalNotification extends ApiExecutor {
    /**
     * Null when the alarm service is not an AlarmManager.
     */
    public AlarmManager alarmManager;

    /**
     * Answers the exact-alarm permission request when the settings screen returns.
     */
    public static final class ExactAlarmPermissionCallback implements ApiExecutor.ActivityResultCallback {
        /**
         * Kept so that alarmManager can be reached when the result arrives.
         */
        public final LocalNotification notification;
        public final String callbackId;

        public ExactAlarmPermissionCallback(final LocalNotification notification, final String callbackId) {
            this.notification = notification;
            this.callbackId = callbackId;
        }

        /**
         * Nothing needs preparing before the settings screen opens.
         */
        @Override
        public void onStart() {
        }

        /**
         * The settings screen gives no result of its own, so the permission is read again.
         * Only used from API 31.
         */
        @Override
        public void onResult(final Intent intent) {
            // Read at result time, since the user may have changed the setting on the screen just
            // left.
            AlarmManager alarmManager = notification.alarmManager;
            // A missing AlarmManager answers false instead of failing the call.
            notification.invokeSuccessCallback(callbackId,
                    alarmManager != null && alarmManager.canScheduleExactAlarms());
        }

        @Override
        public void onEnd() {
        }
    }

    public LocalNotification(final Context context) {
        super(context);

        // instanceof also covers a null service, which leaves alarmManager null.
        Object manager = context.getSystemService(Context.ALARM_SERVICE);
        if (manager instanceof AlarmManager) {
            this.alarmManager = (AlarmManager) manager;
        }

        // The codes must match the switches in LocalNotificationAction. Code 5 is the badge, which
        // Android does not keep: getBadge answers 0 and setBadge echoes the given number.
        registerNoArgMethod("requestExactAlarmPermission", new LocalNotificationAction(this, 0));
        registerObjectArgsMethod("schedule", new LocalNotificationAction(this, 1));
        registerObjectArgsMethod("cancel", new LocalNotificationAction(this, 2));
        registerNoArgMethod("cancelAll", new LocalNotificationAction(this, 3));
        registerNoArgMethod("canScheduleExactAlarms", new LocalNotificationAction(this, 4));
        registerNoArgMethod("getBadge", new LocalNotificationAction(this, 5));
        registerObjectArgsMethod("setBadge", new LocalNotificationAction(this, 5));
    }
}
