package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.ContentValues;

import jp.co.gallarix.hybridapp.appbase.BaseApplication;
import jp.co.gallarix.hybridapp.appbase.api.ApiClassSpec;

/**
 * Re-arms the stored schedules at application create, since alarms do not outlive a reboot or a
 * force stop. A fire date already past fires at once.
 */
public final class LocalNotificationInitializer implements ApiClassSpec.OnApplicationCreate {
    @Override
    public void onCreate(final BaseApplication application) {
        LocalNotificationDatabase database = new LocalNotificationDatabase(application);
        String[] alertIds = database.getAlertIds();
        // When the database cannot be read nothing is armed, and the rows stay for the next start.
        if (alertIds == null) {
            return;
        }
        for (String alertId : alertIds) {
            ContentValues schedule = database.getSchedule(alertId);
            // A row removed between the two reads is skipped.
            if (schedule != null) {
                // Arming again replaces any alarm this id already has, so it is not doubled.
                LocalNotificationScheduler.schedule(application, alertId, schedule.getAsLong("fire_date"),
                        LocalNotificationScheduler.RepeatInterval.fromValue(schedule.getAsInteger("interval")));
            }
        }
    }
}
