/*
 * Carries out the local-notification operations that script callers can reach, choosing one branch
 * by the operation code fixed at construction. Codes 0, 3 and 4 run through the no-argument
 * invoke, and 1 and 2 run through the JSON-argument invoke; any other code falls to each method's
 * default. Scheduling validates the JSON, stores a row in the Schedule table through
 * LocalNotificationDatabase, and only then asks LocalNotificationScheduler to set the alarm.
 * Cancelling undoes both. Results go back by callback id through the shared LocalNotification
 * instance, whose context and alarm manager these branches use.
 */
package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.UUID;

import jp.co.gallarix.hybridapp.appbase.JSONUtilities;
import jp.co.gallarix.hybridapp.appbase.OptionFactory;
import jp.co.gallarix.hybridapp.appbase.api.ApiExecutor;
import jp.co.gallarix.hybridapp.appbase.api.DispatchTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local notification.
 */
public final class LocalNotificationAction
    implements ApiExecutor.NoArgMethod,
               ApiExecutor.ObjectArgsMethod{
    /**
     * Processing switching.
     */
    public final int operation;

    /**
     * Local notification.
     */
    public final LocalNotification notification;

    /**
     * Constructor.
     *
     * @param operation Processing switching
     */
    public LocalNotificationAction(
            final LocalNotification notification,
            final int operation) {
        this.operation = operation;
        this.notification = notification;
    }

    @Override
    public void invoke(final String callbackId) {
        // Because this method takes no params, codes 1 and 2 reach only the default branch here
        // and are answered with 0.
        switch (operation) {
        case 0: // request permission to schedule exact alarms
            // Exact-alarm access needs a user grant only from Android 12 (API 31, S) on, so
            // earlier versions answer true at once below. The intent opens the system settings
            // page for this package, and the outcome is delivered later by the callback object,
            // not here. The context is cast to Activity to reach the UI thread, so it must be an
            // Activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                Context context = notification.context;
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                LocalNotification.ExactAlarmPermissionCallback callback =
                        new LocalNotification.ExactAlarmPermissionCallback(notification, callbackId);
                DispatchTask task = new DispatchTask(notification, intent, callback, 1);
                ((Activity) context).runOnUiThread(task);
            } else {
                notification.invokeSuccessCallback(callbackId, Boolean.TRUE);
            }
            break;
        case 3: // cancel all schedules and delete the database
            {
                Context context = notification.context;
                // Cleanup runs only when the context yields an AlarmManager, but the success
                // callback is sent either way.
                if (context.getSystemService(Context.ALARM_SERVICE) instanceof AlarmManager) {
                    // The ids are read before the database file is deleted, because afterwards
                    // nothing records which alarms are pending.
                    String[] alertIds = new LocalNotificationDatabase(context).getAlertIds();
                    if (alertIds != null) {
                        for (String alertId : alertIds) {
                            LocalNotificationScheduler.cancel(context, alertId);
                        }
                    }
                    File databasePath = context.getDatabasePath("api_local_notification.db");
                    if (databasePath != null) {
                        SQLiteDatabase.deleteDatabase(databasePath);
                    }
                }
                notification.invokeSuccessCallback(callbackId);
            }
            break;
        case 4: // whether exact alarms may be scheduled
            {
                boolean authorized;
                // canScheduleExactAlarms exists only from API 31. A missing alarm manager counts
                // as not authorized, and versions before S always count as authorized.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    AlarmManager alarmManager = notification.alarmManager;
                    if (alarmManager == null || !alarmManager.canScheduleExactAlarms()) {
                        authorized = false;
                    } else {
                        authorized = true;
                    }
                } else {
                    authorized = true;
                }
                notification.invokeSuccessCallback(callbackId, authorized);
            }
            break;
        default:
            // Unknown codes still succeed, with 0 as the result.
            notification.invokeSuccessCallback(callbackId, 0);
            break;
        }
    }

    @Override
    public void invoke(final String callbackId, final JSONObject params) {
        switch (operation) {
        case 1: // schedule a notification
            {
                // This time is captured once, before parsing, and serves both as the default fire
                // date and as the lower bound checked below. An omitted fireDate therefore equals
                // it and passes the check.
                long currentTimeMillis = System.currentTimeMillis();
                String alertId;
                String alertTitle;
                String alertSubTitle;
                String uriString;
                Long fireDate;
                String alertBody;
                String alertAction;
                long fireTime;
                String repeatInterval;
                Integer badge;
                String channelId;
                try {
                    // This builds a fresh 32-character lowercase hex id from a random UUID with
                    // its hyphens removed. It is used only when params has no alertId key.
                    String generatedId = UUID.randomUUID().toString().replace("-", "").toLowerCase();
                    alertId = (params.has("alertId")
                            ? JSONUtilities.readStringOption("alertId", params)
                            : OptionFactory.of(generatedId)).get();
                    alertTitle = JSONUtilities.readOptionalString("alertTitle", params).orNull();
                    alertSubTitle = JSONUtilities.readOptionalString("alertSubTitle", params).orNull();
                    // alertBody and channelId are read with get() rather than orNull(), so these
                    // two are treated as required and a missing value ends in the
                    // NoSuchElementException branch with code 1. The other text fields may be
                    // absent.
                    alertBody = JSONUtilities.readOptionalString("alertBody", params).get();
                    alertAction = JSONUtilities.readOptionalString("alertAction", params).orNull();
                    uriString = JSONUtilities.readOptionalString("uri", params).orNull();
                    fireDate = JSONUtilities.readLongOrDefault(params, "fireDate", currentTimeMillis).get();
                    fireTime = fireDate;
                    badge = JSONUtilities.readIntOrDefault(params, "badge", 0).get();
                    repeatInterval = JSONUtilities.readOptionalString("repeatInterval", params).orNull();
                    channelId = JSONUtilities.readOptionalString("channelId", params).get();
                } catch (final JSONException e) {
                    notification.rejectWithCode(1, callbackId);
                    return;
                } catch (final NoSuchElementException e) {
                    notification.rejectWithCode(1, callbackId);
                    return;
                }
                // A fire date earlier than the moment captured above is rejected. For example, a
                // fireDate 1000 ms before that moment fails, while an omitted one equals it and
                // passes.
                if (fireTime < currentTimeMillis) {
                    notification.rejectWithCode(1, callbackId);
                } else {
                    LocalNotificationScheduler.RepeatInterval interval;
                    if (repeatInterval != null) {
                        // Only these five names are accepted. Any other string rejects with code 1
                        // before anything is stored, and a missing repeatInterval means NONE.
                        switch (repeatInterval) {
                        case "minute":
                            interval = LocalNotificationScheduler.RepeatInterval.MINUTE;
                            break;
                        case "day":
                            interval = LocalNotificationScheduler.RepeatInterval.DAY;
                            break;
                        case "hour":
                            interval = LocalNotificationScheduler.RepeatInterval.HOUR;
                            break;
                        case "week":
                            interval = LocalNotificationScheduler.RepeatInterval.WEEK;
                            break;
                        case "month":
                            interval = LocalNotificationScheduler.RepeatInterval.MONTH;
                            break;
                        default:
                            notification.rejectWithCode(1, callbackId);
                            return;
                        }
                    } else {
                        interval = LocalNotificationScheduler.RepeatInterval.NONE;
                    }
                    boolean canSchedule;
                    // This is the same exact-alarm check as code 4. Without permission nothing is
                    // stored and the call is rejected with code 1000.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        AlarmManager alarmManager = notification.alarmManager;
                        if (alarmManager == null || !alarmManager.canScheduleExactAlarms()) {
                            canSchedule = false;
                        } else {
                            canSchedule = true;
                        }
                    } else {
                        canSchedule = true;
                    }
                    if (canSchedule) {
                        Uri uri;
                        if (uriString != null) {
                            uri = Uri.parse(uriString);
                        } else {
                            uri = null;
                        }
                        Context context = notification.context;
                        LocalNotificationDatabase database = new LocalNotificationDatabase(context);
                        long now = System.currentTimeMillis();
                        // Optional columns are put only when they are present, so absent ones are
                        // left out of the insert entirely.
                        ContentValues values = new ContentValues();
                        values.put("alert_id", alertId);
                        if (alertTitle != null) {
                            values.put("alert_title", alertTitle);
                        }
                        if (alertSubTitle != null) {
                            values.put("alert_subtitle", alertSubTitle);
                        }
                        values.put("alert_body", alertBody);
                        if (alertAction != null) {
                            values.put("alert_action", alertAction);
                        }
                        if (uri != null) {
                            values.put("uri", uri.toString());
                        }
                        values.put("fire_date", fireDate);
                        values.put("badge", badge);
                        values.put("interval", interval.value);
                        values.put("channel_id", channelId);
                        values.put("created", now);
                        values.put("updated", now);
                        SQLiteDatabase writableDatabase = database.openHelper.getWritableDatabase();
                        // The insert runs in a transaction. If it throws SQLiteException, the
                        // exception is swallowed, rowId stays -1, and endTransaction rolls back
                        // because setTransactionSuccessful was skipped. insert itself also returns
                        // -1 on failure.
                        writableDatabase.beginTransaction();
                        long rowId = -1L;
                        try {
                            rowId = writableDatabase.insert("Schedule", null, values);
                            writableDatabase.setTransactionSuccessful();
                        } catch (final SQLiteException e) {
                        } finally {
                            writableDatabase.endTransaction();
                        }
                        // The alarm is set only after the row exists, so a failed insert leaves no
                        // alarm behind.
                        if (0L < rowId) {
                            LocalNotificationScheduler.schedule(context, alertId, fireTime, interval);
                        }
                        if (0L < rowId) {
                            // The id, whether generated or supplied, is returned; case 2 takes
                            // this same id to cancel.
                            notification.invokeSuccessCallback(callbackId, alertId);
                        } else {
                            // A failed insert is reported through sendError with no detail, not
                            // through a reject code.
                            notification.sendError(callbackId, null);
                        }
                    } else {
                        // exact alarms are not permitted
                        notification.rejectWithCode(1000, callbackId);
                    }
                }
            }
            break;
        case 2: // cancel a notification
            {
                String alertId;
                try {
                    // alertId is required here, and a missing or unreadable value rejects with
                    // code 1.
                    alertId = JSONUtilities.readOptionalString("alertId", params).get();
                } catch (final JSONException | NoSuchElementException e) {
                    notification.rejectWithCode(1, callbackId);
                    return;
                }
                Context context = notification.context;
                // The alarm is cancelled before the row is removed, and whether or not a row
                // exists. Only the delete result decides between success and rejection.
                LocalNotificationScheduler.cancel(context, alertId);
                if (new LocalNotificationDatabase(context).delete(alertId)) {
                    notification.invokeSuccessCallback(callbackId);
                } else {
                    notification.rejectWithCode(1, callbackId);
                }
            }
            break;
        default:
            // 指定された引数からバッジ数を取得
            Integer badge;
            try {
                // Only JSONException is caught in this branch. The value read is echoed back
                // unchanged, and it is 0 when badge is absent.
                badge = JSONUtilities.readIntOrDefault(params, "badge", 0).get();
            } catch (final JSONException e) {
                notification.rejectWithCode(1, callbackId);
                return;
            }

            // バッジ数を返却
            notification.invokeSuccessCallback(callbackId, badge);
            break;
        }
    }
}
