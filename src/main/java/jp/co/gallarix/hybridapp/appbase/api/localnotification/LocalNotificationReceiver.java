/*
 * Handles the broadcast of one alarm. The alert id in the extra selects the stored Schedule row,
 * which supplies the notification's title, subtitle, body, badge, tap URL, optional action and
 * channel. The row's interval then decides what happens next: with no repeat the row is deleted,
 * otherwise fire_date moves forward and the alarm is re-armed through LocalNotificationScheduler.
 * The row is read once, before it is deleted or updated, so the notification shows what was stored
 * when the alarm fired.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import jp.co.gallarix.hybridapp.appbase.BaseActivity;
import jp.co.gallarix.hybridapp.appbase.notification.BaseNotification;

/**
 * Reached by the alarm of a schedule: shows its notification on its channel, then arms the next
 * repeat or deletes the schedule.
 */
public final class LocalNotificationReceiver extends BroadcastReceiver {
    public static final String EXTRA_ALERT_ID = "alert_id";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String alertId = intent.getStringExtra(EXTRA_ALERT_ID);
        // Alarms armed by LocalNotificationScheduler carry the id as an extra, so a broadcast
        // without it cannot name a row.
        if (alertId == null) {
            return;
        }
        LocalNotificationDatabase database = new LocalNotificationDatabase(context);
        ContentValues schedule = database.getSchedule(alertId);
        // A cancelled schedule has no row any more.
        if (schedule == null) {
            return;
        }

        // No builder comes back for a channel that the contents config does not name.
        NotificationCompat.Builder builder =
                BaseNotification.getInstance().createBuilder(context, schedule.getAsString("channel_id"));
        if (builder != null) {
            // BaseActivity.handleIntent opens the contents at this URL.
            Intent clickIntent = new Intent(context, BaseActivity.class);
            clickIntent.setAction("NATIVE_NOTIFICATION_CLICK_ACTION");
            clickIntent.putExtra("native_notification_click_url", schedule.getAsString("uri"));
            // The request code is the alert id's hash, so each alert normally gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes its URL extra on each firing.
            PendingIntent contentIntent = PendingIntent.getActivity(context, alertId.hashCode(), clickIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(schedule.getAsString("alert_title"))
                    .setSubText(schedule.getAsString("alert_subtitle"))
                    .setContentText(schedule.getAsString("alert_body"))
                    .setNumber(schedule.getAsInteger("badge"))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            String alertAction = schedule.getAsString("alert_action");
            if (alertAction != null) {
                builder.addAction(0, alertAction, contentIntent);
            }
            // The notification is keyed by tag alertId and id 0, so a repeat of the same alert
            // replaces the earlier notification instead of stacking a new one.
            NotificationManagerCompat.from(context).notify(alertId, 0, builder.build());
        }

        // This runs even when no builder came back, so a schedule on an unknown channel is still
        // advanced or deleted.
        LocalNotificationScheduler.RepeatInterval interval =
                LocalNotificationScheduler.RepeatInterval.fromValue(schedule.getAsInteger("interval"));
        if (interval == LocalNotificationScheduler.RepeatInterval.NONE) {
            database.delete(alertId);
        } else {
            // The next time is counted from the stored fire date, not from now, so repeats keep
            // their time of day. For example, with fire_date at 09:00, DAY, and now at 09:00:02,
            // the result is 09:00 the next day. If several days were missed, the loop skips to the
            // first one after now.
            long fireTime = LocalNotificationScheduler.nextFireTime(
                    schedule.getAsLong("fire_date"), interval, System.currentTimeMillis());
            // The row is updated before the alarm is armed, so that re-arming at application
            // create uses the new date.
            database.updateFireDate(alertId, fireTime);
            LocalNotificationScheduler.schedule(context, alertId, fireTime, interval);
        }
    }
}
