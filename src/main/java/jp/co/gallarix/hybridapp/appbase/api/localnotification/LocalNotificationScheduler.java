package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.Calendar;

/**
 * Arms and cancels the alarm of one schedule. The alarm reaches LocalNotificationReceiver, which
 * shows the notification and arms the next repeat.
 */
public final class LocalNotificationScheduler {
    /**
     * Repeat interval of a schedule. value is what the Schedule table stores in "interval".
     */
    public enum RepeatInterval {
        /**
         * value is stored in the database, so existing values must keep their numbers.
         */
        NONE(0, 0),
        MINUTE(1, Calendar.MINUTE),
        HOUR(2, Calendar.HOUR_OF_DAY),
        DAY(3, Calendar.DAY_OF_MONTH),
        WEEK(4, Calendar.WEEK_OF_YEAR),
        MONTH(5, Calendar.MONTH);

        public final int value;

        /**
         * The Calendar field that one repeat advances.
         */
        public final int calendarField;

        RepeatInterval(final int value, final int calendarField) {
            this.value = value;
            this.calendarField = calendarField;
        }

        /**
         * An unknown value means no repeat.
         */
        public static RepeatInterval fromValue(final int value) {
            for (RepeatInterval interval : values()) {
                if (interval.value == value) {
                    return interval;
                }
            }
            // A stored value that matches no constant fires once, and the receiver then deletes
            // the schedule.
            return NONE;
        }
    }

    /**
     * Arms the alarm of alertId at fireTime, replacing an earlier alarm of the same id. A repeat is
     * armed by the receiver after each firing, since a month has no fixed length.
     */
    public static void schedule(final Context context, final String alertId, final long fireTime,
                                final RepeatInterval interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        // The same intent as the earlier arming of this id, so the AlarmManager replaces that
        // alarm.
        PendingIntent pendingIntent = createPendingIntent(context, alertId);
        // Stored schedules are re-armed at application create, when the exact-alarm permission may
        // have been withdrawn: the alarm is then inexact instead of refused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
        } else {
            // Below API 31 exact alarms need no permission.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireTime, pendingIntent);
        }
    }

    /**
     * Cancels the alarm of alertId, whether or not one is armed.
     */
    public static void cancel(final Context context, final String alertId) {
        PendingIntent pendingIntent = createPendingIntent(context, alertId);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
        // Cancelling the PendingIntent as well drops it from the system.
        pendingIntent.cancel();
    }

    /**
     * The first repeat of fireTime that lies after now. interval must not be NONE.
     */
    public static long nextFireTime(final long fireTime, final RepeatInterval interval, final long now) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(fireTime);
        // Steps at least once and until past now, so missed repeats are skipped. DAY from day 1
        // 09:00 with now at day 3 10:00 gives day 4 09:00.
        do {
            // For MONTH, Calendar clamps the day: the 31st plus one month becomes the last day of
            // a shorter month, and later repeats keep that day.
            calendar.add(interval.calendarField, 1);
        } while (calendar.getTimeInMillis() <= now);
        return calendar.getTimeInMillis();
    }

    /**
     * The alarm's intent is told apart by its data, which names the alert id; the receiver reads
     * the id from the extra.
     */
    private static PendingIntent createPendingIntent(final Context context, final String alertId) {
        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        // Intent matching ignores extras but compares data, so the id in the data gives each alert
        // its own PendingIntent under request code 0.
        intent.setData(Uri.fromParts("localnotification", alertId, null));
        intent.putExtra(LocalNotificationReceiver.EXTRA_ALERT_ID, alertId);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
