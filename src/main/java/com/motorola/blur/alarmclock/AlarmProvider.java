/*
 * Stores alarms in a single SQLite table and exposes them through three content URIs: the whole
 * table, one row by numeric id, and the enabled rows. Each call matches its URI with the static
 * matcher, then reads or changes the table through the shared open helper, which creates the table
 * and seeds it with four default rows on first use. Writes notify observers on the given or new
 * row URI, while every query cursor watches the table URI. Write failures from SQLite are caught
 * and logged, and are answered with a storage-full broadcast and a toast instead of being thrown.
 */
package com.motorola.blur.alarmclock;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.motorola.blur.util.os.StorageUtil;

/**
 * Provides access to a database of alarms. Each alarm has a time to fire, flag to enable/disable
 * it, a list of days of the week it should fire, audio clip is played and a message to display.
 */
public class AlarmProvider extends ContentProvider {
    private static final String TAG = "AlarmProvider";

    /**
     * Created in onCreate and shared by every call; the database file itself is opened only when a
     * get...Database call first needs it.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * The "#" wildcard matches only numeric segments, so "alarm/enabled" reaches ALARMS_ENABLED
     * and never ALARMS_ID, and an id segment later pasted into SQL is always digits.
     */
    private static final UriMatcher sURLMatcher = new UriMatcher(
            UriMatcher.NO_MATCH);
    /**
     * Codes returned by the matcher; an unregistered URI gives NO_MATCH and falls to the default
     * branches, which throw.
     */
    private static final int ALARMS = 1;
    private static final int ALARMS_ID = 2;
    private static final int ALARMS_ENABLED = 3;

    static {
        sURLMatcher.addURI("com.motorola.blur.alarmclock", "alarm", ALARMS);
        sURLMatcher.addURI("com.motorola.blur.alarmclock", "alarm/#",
                ALARMS_ID);
        sURLMatcher.addURI("com.motorola.blur.alarmclock", "alarm/enabled",
                ALARMS_ENABLED);
    }

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "alarms.db";
        /**
         * Any version change runs onUpgrade, which drops and recreates the table rather than
         * migrating it.
         */
        private static final int DATABASE_VERSION = 6;
        /**
         * Kept so onCreate can read the seed values from string resources.
         */
        private Context mContext;

        public DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The default_status and snoozed columns get 0 whenever an insert leaves them out.
            db.execSQL("CREATE TABLE alarms (" + "_id INTEGER PRIMARY KEY,"
                + "hour INTEGER, " + "minutes INTEGER, "
                + "daysofweek INTEGER, " + "alarmtime INTEGER, "
                + "enabled INTEGER, " + "vibrate INTEGER, "
                + "message TEXT, " + "alert TEXT," + "increasing INTEGER,"
                + "sound INTEGER," + "backup INTEGER,"
                + "default_status INTEGER NOT NULL DEFAULT 0,"
                + "snoozed INTEGER NOT NULL DEFAULT 0" + ");");

            // Thirteen columns, so each formatted resource row has to supply thirteen values to
            // match; snoozed is omitted and takes its default of 0.
            String insertMe = "INSERT INTO alarms (_id, hour, minutes, daysofweek, alarmtime, enabled, "
                    + "vibrate, message, alert, increasing, sound, backup, default_status) VALUES ";

            String defaultAlarmSound = mContext.getResources().getString(
                    R.string.default_alarm_sound);

            String defaultOn = mContext.getResources().getString(
                    R.string.enabled);
            String defaultOff = mContext.getResources().getString(
                    R.string.disabled);

            String defaultStatus = mContext.getResources().getString(
                    R.string.default_status);

            // Quote the sound so it can be placed in the SQL statement
            defaultAlarmSound = DatabaseUtils
                    .sqlEscapeString(defaultAlarmSound);

            // Insert default Alarm Timer
            String alarmTimerString = mContext
                    .getResources()
                    .getString(
                            R.string.default_alarm_database_rows,
                            mContext.getResources().getString(
                                    R.string.default_alarm_timer_id),
                            mContext.getResources().getString(
                                    R.string.alarm_timer_hour),
                            mContext.getResources().getString(
                                    R.string.alarm_timer_minute),
                            mContext.getResources().getString(
                                    R.string.alarm_timer_dow), defaultOff,
                            defaultOff, defaultOn, null, defaultOff,
                            defaultAlarmSound, defaultOff, defaultStatus);
            // The timer row's id comes from a resource, unlike the fixed ids 1 to 3 of the alarms
            // below; each row is appended as raw SQL text, and only the sound value is escaped.
            db.execSQL(insertMe + alarmTimerString);

            // Insert default alarm 1
            String firstDefaultAlarmString = mContext
                    .getResources()
                    .getString(
                            R.string.default_alarm_database_rows,
                            "1",
                            mContext.getResources().getString(
                                    R.string.first_hour),
                            mContext.getResources().getString(
                                    R.string.first_minute),
                            mContext.getResources()
                                    .getString(R.string.first_dow),
                            defaultOff, defaultOff, defaultOn, null, defaultOn,
                            defaultAlarmSound, defaultOff, defaultStatus);
            db.execSQL(insertMe + firstDefaultAlarmString);

            // Insert default alarm 2
            String secondDefaultAlarmString = mContext
                    .getResources()
                    .getString(
                            R.string.default_alarm_database_rows,
                            "2",
                            mContext.getResources().getString(
                                    R.string.second_hour),
                            mContext.getResources().getString(
                                    R.string.second_minute),
                            mContext.getResources().getString(
                                    R.string.second_dow), defaultOff,
                            defaultOff, defaultOn, null, defaultOn,
                            defaultAlarmSound, defaultOff, defaultStatus);
            db.execSQL(insertMe + secondDefaultAlarmString);

            // Insert default alarm 3
            String thirdDefaultAlarmString = mContext
                    .getResources()
                    .getString(
                            R.string.default_alarm_database_rows,
                            "3",
                            mContext.getResources().getString(
                                    R.string.third_hour),
                            mContext.getResources().getString(
                                    R.string.third_minute),
                            mContext.getResources().getString(
                                    R.string.third_dow), defaultOff,
                            defaultOff, defaultOn, null, defaultOn,
                            defaultAlarmSound, defaultOff, defaultStatus);
            db.execSQL(insertMe + thirdDefaultAlarmString);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int currentVersion) {
            // Every stored alarm is lost on upgrade; only the four seed rows come back.
            db.execSQL("DROP TABLE IF EXISTS alarms");
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; no file is created or opened until the first query or write.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri url, String[] projectionIn, String selection,
            String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sURLMatcher.match(url);
        switch (match) {
            case ALARMS:
                qb.setTables("alarms");
                break;
            case ALARMS_ID:
                qb.setTables("alarms");
                qb.appendWhere("_id=");
                // Segment 1 is the id after "alarm", digits only because of the matcher, so
                // "alarm/7" gives "_id=7"; the builder ANDs this with any caller selection.
                qb.appendWhere(url.getPathSegments().get(1));
                break;
            case ALARMS_ENABLED:
                qb.setTables("alarms");
                // The caller's selection can only narrow this filter further.
                qb.appendWhere("enabled=1");
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + url);
        }

        // The helper may still create or upgrade the file here on the first access.
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor ret = qb.query(db, projectionIn, selection,
                selectionArgs, null, null, sort);

        // Every cursor watches the whole table, so a change notified on any row's URL, or on the
        // table's, reaches the "alarm/enabled" and by-id cursors too.
        if (ret != null)
            ret.setNotificationUri(getContext().getContentResolver(), Alarm.Columns.CONTENT_URI);

        return ret;
    }

    @Override
    public String getType(Uri url) {
        int match = sURLMatcher.match(url);
        switch (match) {
            case ALARMS:
                return "vnd.android.cursor.dir/alarms";
            case ALARMS_ID:
                return "vnd.android.cursor.item/alarms";
            // The enabled URI has no MIME type here and throws like an unknown URI.
            default:
                throw new IllegalArgumentException("Unknown URL");
        }
    }

    @Override
    public int update(Uri url, ContentValues values, String where,
            String[] whereArgs) {
        int count = 0;
        int match = sURLMatcher.match(url);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case ALARMS:
                // Whole-table updates are refused; callers change one row at a time.
                throw new UnsupportedOperationException(
                        "Cannot update URL: " + url);

            case ALARMS_ID:
                String segment = url.getPathSegments().get(1);
                // Digits are guaranteed by the matcher, so parsing fails only on a value too large
                // for a long.
                long rowId = Long.parseLong(segment);
                try {
                    // The caller's where and whereArgs are ignored; only the id limits the update.
                    count = db.update("alarms", values, "_id=" + rowId, null);
                } catch (SQLiteException sqle) {
                    // On failure count stays 0, so the caller sees only a zero count while the
                    // user gets the storage-full toast.
                    Log.e("AlarmProvider.update() - " + sqle);
                    StorageUtil.sendStorageFullIntent(getContext());
                    Toast.makeText(getContext(), R.string.error_phone_memory_full,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                throw new UnsupportedOperationException(
                        "Cannot update URL: " + url);
        }
        // Observers are notified even when nothing changed or the update failed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;

    }

    @Override
    public Uri insert(Uri url, ContentValues initialValues) {
        ContentValues values;
        // Stays -1 when the insert fails or throws, which later skips the notification.
        long rowId = -1;

        // Only the table URI accepts inserts.
        if (sURLMatcher.match(url) != ALARMS) {
            throw new IllegalArgumentException("Cannot insert into URL: " + url);
        }

        // Copy the new values
        if (initialValues != null) {
            // Copying leaves the caller's object untouched while defaults are added.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Default values
        if (values.containsKey("hour") == false) {
            // Example: a caller giving only hour and minutes gets daysofweek, alarmtime, enabled,
            // increasing, sound and backup of 0, vibrate of 1 and an empty message.
            values.put("hour", 0);
        }

        if (values.containsKey("minutes") == false) {
            values.put("minutes", 0);
        }

        if (values.containsKey("daysofweek") == false) {
            values.put("daysofweek", 0);
        }

        if (values.containsKey("alarmtime") == false) {
            values.put("alarmtime", 0);
        }

        if (values.containsKey("enabled") == false) {
            values.put("enabled", 0);
        }

        if (values.containsKey("vibrate") == false) {
            values.put("vibrate", 1);
        }

        if (values.containsKey("message") == false) {
            values.put("message", "");
        }

        if (values.containsKey("alert") == false) {
            // Falls back to the system default alarm sound URI, or the empty string when the
            // platform returns none.
            String alert = "";
            Uri uri = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri != null) {
                alert = uri.toString();
            }
            values.put("alert", alert);
        }
        if (values.containsKey("increasing") == false) {
            values.put("increasing", 0);
        }
        if (values.containsKey("sound") == false) {
            values.put("sound", 0);
        }
        if (values.containsKey("backup") == false) {
            values.put("backup", 0);
        }

        // Insert into database
        try {
            // "message" is the null-column hack that would let an empty row be inserted, though
            // the defaults above always fill the values.
            rowId = mOpenHelper.getWritableDatabase().insert("alarms",
                    "message", values);
            // A negative id means the insert failed without throwing; raising SQLException sends
            // it through the same storage-full handling.
            if (rowId < 0)
                throw new SQLException("Failed to insert row into " + url);
        } catch (SQLException sqle) {
            Log.e("AlarmProvider.insert() - " + sqle);
            StorageUtil.sendStorageFullIntent(getContext());
            Toast.makeText(getContext(), R.string.error_phone_memory_full,
                    Toast.LENGTH_SHORT).show();
        }

        // Notify any observers of the change in the data set
        Uri newUrl = null;
        // On failure nothing is notified and null is returned, so callers must check for it.
        if (rowId >= 0) {
            // The new row's URI is the table URI with the id appended, e.g. "/5" for row 5.
            newUrl = ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                    rowId);
            getContext().getContentResolver().notifyChange(newUrl, null);
        }

        return newUrl;
    }

    @Override
    public int delete(Uri url, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = 0;
        switch (sURLMatcher.match(url)) {
            case ALARMS:
                try {
                    // The caller's where passes straight through; a null where deletes every row,
                    // seed rows included.
                    count = db.delete("alarms", where, whereArgs);
                } catch (SQLiteException sqle) {
                    Log.e("AlarmProvider.delete() ALARMS - " + sqle);
                    StorageUtil.sendStorageFullIntent(getContext());
                    Toast.makeText(getContext(), R.string.error_phone_memory_full,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case ALARMS_ID:
                String segment = url.getPathSegments().get(1);
                // Example: segment "4" with where "enabled=1" gives "_id=4 AND (enabled=1)"; the
                // parentheses stop an OR in the caller's clause from escaping the id filter.
                String whereClause = TextUtils.isEmpty(where) ? ("_id=" + segment)
                        : ("_id=" + segment + " AND (" + where + ")");
                try {
                    count = db.delete("alarms", whereClause, whereArgs);
                } catch (SQLiteException sqle) {
                    Log.e("AlarmProvider.delete() ALARMS_ID - " + sqle);
                    StorageUtil.sendStorageFullIntent(getContext());
                    Toast.makeText(getContext(), R.string.error_phone_memory_full,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                throw new IllegalArgumentException(
                        "Cannot delete from URL: " + url);
        }
        // Notifies on the URI given even if the delete failed or removed nothing.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }
}
