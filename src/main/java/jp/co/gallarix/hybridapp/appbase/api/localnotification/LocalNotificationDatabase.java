package jp.co.gallarix.hybridapp.appbase.api.localnotification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The stored schedules of local notifications: table "Schedule" in api_local_notification.db,
 * one row per alert id.
 */
public final class LocalNotificationDatabase {
    /**
     * Opens api_local_notification.db and creates its table.
     */
    public static final class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(final Context context) {
            super(context, "api_local_notification.db", null, 1);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // alert_id is unique, so scheduling an id that is already stored fails to insert.
            db.execSQL("CREATE TABLE Schedule ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "alert_id TEXT NOT NULL UNIQUE, "
                    + "alert_title TEXT, "
                    + "alert_subtitle TEXT, "
                    + "alert_body TEXT NOT NULL, "
                    + "alert_action TEXT, "
                    + "uri TEXT, "
                    + "fire_date INTEGER NOT NULL, "
                    + "badge INTEGER, "
                    + "interval INTEGER NOT NULL, "
                    + "channel_id TEXT, "
                    + "created INTEGER NOT NULL, "
                    + "updated INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        }
    }

    public final SQLiteOpenHelper openHelper;

    public LocalNotificationDatabase(final Context context) {
        this.openHelper = new OpenHelper(context);
    }

    /**
     * The alert ids of all stored schedules, or null when the database cannot be read.
     */
    public String[] getAlertIds() {
        try {
            SQLiteDatabase database = openHelper.getReadableDatabase();
            Cursor cursor = database.query("Schedule", new String[] {"alert_id"}, null, null, null, null, null);
            try {
                // getCount sizes the array up front, so the loop fills every slot; an empty table
                // gives an empty array, not null.
                String[] alertIds = new String[cursor.getCount()];
                for (int i = 0; cursor.moveToNext(); i++) {
                    alertIds[i] = cursor.getString(0);
                }
                return alertIds;
            } finally {
                // The cursor is closed before the outer finally closes the database it reads from.
                cursor.close();
            }
        } catch (final SQLiteException e) {
            // A read failure gives null, which callers treat as nothing to re-arm.
            return null;
        } finally {
            // Every method closes the helper on exit, so no connection is held between calls and
            // each call opens the database again.
            openHelper.close();
        }
    }

    /**
     * The stored row of alertId (column name to value), or null when there is none.
     */
    public ContentValues getSchedule(final String alertId) {
        try {
            SQLiteDatabase database = openHelper.getReadableDatabase();
            // alert_id is UNIQUE, so at most one row matches.
            Cursor cursor = database.query("Schedule", null, "alert_id = ?", new String[] {alertId}, null, null, null);
            try {
                // No row: the id was never stored, was cancelled, or a one-time schedule has
                // already fired.
                if (!cursor.moveToFirst()) {
                    return null;
                }
                ContentValues values = new ContentValues();
                // Copies every column, so callers read the fields by column name, such as
                // fire_date.
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                return values;
            } finally {
                cursor.close();
            }
        } catch (final SQLiteException e) {
            // A read failure looks the same as a missing row.
            return null;
        } finally {
            openHelper.close();
        }
    }

    /**
     * Moves the fire date of alertId to the next repeat. True when a row was updated.
     */
    public boolean updateFireDate(final String alertId, final long fireDate) {
        ContentValues values = new ContentValues();
        values.put("fire_date", fireDate);
        // Epoch milliseconds, the same unit as fire_date.
        values.put("updated", System.currentTimeMillis());
        try {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // Zero rows updated, for instance when the schedule was deleted meanwhile, returns
            // false.
            return database.update("Schedule", values, "alert_id = ?", new String[] {alertId}) > 0;
        } catch (final SQLiteException e) {
            return false;
        } finally {
            openHelper.close();
        }
    }

    /**
     * Deletes the row of alertId. True when a row was deleted.
     */
    public boolean delete(final String alertId) {
        try {
            SQLiteDatabase database = openHelper.getWritableDatabase();
            // Deleting an id that has no row returns false, not an error.
            return database.delete("Schedule", "alert_id = ?", new String[] {alertId}) > 0;
        } catch (final SQLiteException e) {
            return false;
        } finally {
            openHelper.close();
        }
    }
}
