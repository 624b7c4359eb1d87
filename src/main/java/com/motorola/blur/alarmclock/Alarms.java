/*
 * Writes alarm rows through the content resolver. After most changes setNextAlert rescans every
 * row, including the timer row and pending snoozes, and schedules a single AlarmManager broadcast
 * for the earliest due time. calculateAlarm derives an alarm's next time from its hour, minute and
 * repeat days and the current clock. The formatTime overloads render clock times and timer
 * countdowns, and getMediaTitle names a sound Uri.
 */
package com.motorola.blur.alarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

/**
 * Stores alarms in AlarmProvider and keeps the one AlarmManager alarm that is due first.
 */
public class Alarms {

    /**
     * Formats the timer's time left, reusing one buffer.
     */
    static class Formatter {
        private final StringBuilder mBuilder = new StringBuilder();
        /**
         * The US locale makes the digits come out the same on every device locale.
         */
        private final java.util.Formatter mFormatter = new java.util.Formatter(mBuilder, Locale.US);

        String format(String format, Object... args) {
            // Clearing the shared builder is required because Formatter appends; toString returns
            // a copy, so the next call can reuse the buffer.
            mBuilder.setLength(0);
            return mFormatter.format(format, args).toString();
        }
    }

    private static Uri alarmUri(int id) {
        return ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id);
    }

    /**
     * Returns null when there is no such row.
     */
    public static Alarm getAlarm(ContentResolver resolver, int id) {
        Cursor c = resolver.query(alarmUri(id), null, null, null, null);
        Alarm alarm = null;
        if (c != null) {
            if (c.moveToFirst()) {
                alarm = new Alarm(c);
            }
            c.close();
        }
        return alarm;
    }

    public static void setAlarm(Context context, Alarm alarm) {
        // A null alert is stored as an empty string, which the Alarm Cursor constructor reads back
        // as a null alert.
        setAlarm(context, alarm.id, alarm.enabled, alarm.hour, alarm.minutes, alarm.daysOfWeek,
                alarm.vibrate, alarm.label, alarm.alert == null ? "" : alarm.alert.toString(),
                alarm.volumeInc, alarm.sound, alarm.backup);
    }

    public static void setAlarm(Context context, int id, boolean enabled, int hour, int minute,
            Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String label, String alert,
            boolean volumeIncreasing, int sound, boolean backup) {
        ContentValues values = new ContentValues(11);
        values.put("enabled", enabled ? 1 : 0);
        values.put("hour", hour);
        values.put("minutes", minute);
        // alarmtime is recomputed from the current time rather than copied from alarm.time.
        values.put("alarmtime", calculateAlarm(hour, minute, daysOfWeek).getTimeInMillis());
        values.put("daysofweek", daysOfWeek.getCoded());
        values.put("vibrate", vibrate);
        values.put("message", label);
        values.put("alert", alert);
        values.put("increasing", volumeIncreasing);
        values.put("sound", sound);
        values.put("backup", backup);
        context.getContentResolver().update(alarmUri(id), values, null, null);
        setNextAlert(context);
    }

    public static void enableAlarm(Context context, int id, boolean enabled) {
        ContentValues values = new ContentValues(2);
        values.put("enabled", enabled ? 1 : 0);
        // For the timer row the stored alarmtime is kept unchanged, because setNextAlert uses it
        // directly as the timer's due time.
        if (enabled && id != AlarmTimer.TIMER_DEFAULT_URI_ID) {
            Alarm alarm = getAlarm(context.getContentResolver(), id);
            if (alarm != null) {
                values.put("alarmtime", calculateAlarm(alarm.hour, alarm.minutes,
                        alarm.daysOfWeek).getTimeInMillis());
            }
        }
        context.getContentResolver().update(alarmUri(id), values, null, null);
        setNextAlert(context);
    }

    public static void deleteAlarm(Context context, int id) {
        context.getContentResolver().delete(alarmUri(id), null, null);
        setNextAlert(context);
    }

    /**
     * The next time hour:minute falls on one of the days, or on any day when none is set.
     */
    static Calendar calculateAlarm(int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // A time equal to or earlier than now moves to tomorrow. With now at 07:30, an alarm at
        // 07:30 lands on tomorrow and one at 07:31 lands on today.
        if (hour < nowHour || (hour == nowHour && minute <= nowMinute)) {
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Nothing is added when the candidate day is a repeat day or no days are set (getNextAlarm
        // returns 0 or -1). With the candidate a Saturday and only Monday set, 2 days are added.
        int addDays = daysOfWeek.getNextAlarm(c);
        if (addDays > 0) {
            c.add(Calendar.DAY_OF_WEEK, addDays);
        }
        return c;
    }

    /**
     * Turns off the enabled one-shot alarms whose time has passed.
     */
    public static void disableExpiredAlarms(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("enabled", 0);
        // The selection keeps only one-shot rows (daysofweek 0) whose alarmtime is before now;
        // this method does not call setNextAlert.
        Cursor c = context.getContentResolver().query(Uri.withAppendedPath(
                Alarm.Columns.CONTENT_URI, "enabled"), null, "daysofweek=0 AND alarmtime<?",
                new String[] { Long.toString(System.currentTimeMillis()) }, null);
        if (c != null) {
            while (c.moveToNext()) {
                context.getContentResolver().update(alarmUri(c.getInt(
                        c.getColumnIndexOrThrow("_id"))), values, null, null);
            }
            c.close();
        }
    }

    public static void saveSnoozeAlert(Context context, int id, long time) {
        ContentValues values = new ContentValues(1);
        // snoozed holds a time in milliseconds; 0 means no snooze, because setNextAlert only
        // counts snoozed values later than now.
        values.put("snoozed", time);
        context.getContentResolver().update(alarmUri(id), values, null, null);
        setNextAlert(context);
    }

    /**
     * Clears this alarm's snooze only, and sets the next alert without it.
     */
    public static void disableSnoozeAlert(Context context, int id) {
        saveSnoozeAlert(context, id, 0);
    }

    /**
     * Sets one AlarmManager alarm for the earliest of the enabled alarms' next times, the pending
     * snoozes and the running timer, or cancels it when nothing is due.
     */
    public static void setNextAlert(Context context) {
        long now = System.currentTimeMillis();
        Alarm next = null;
        Cursor c = context.getContentResolver().query(Alarm.Columns.CONTENT_URI, null, null,
                null, null);
        if (c != null) {
            while (c.moveToNext()) {
                Alarm alarm = new Alarm(c);
                long snoozed = c.getLong(c.getColumnIndexOrThrow("snoozed"));
                // Long.MAX_VALUE marks a row that is not due; disabled alarms keep it unless they
                // have a snooze.
                long due = Long.MAX_VALUE;
                if (alarm.enabled) {
                    // The timer row uses its stored time; every other alarm is recomputed from
                    // now, so its stored alarmtime is not used here.
                    due = alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID ? alarm.time
                            : calculateAlarm(alarm.hour, alarm.minutes, alarm.daysOfWeek)
                                    .getTimeInMillis();
                }
                // A future snooze wins when it is earlier than the alarm's own time. With now
                // 07:05, the alarm due 08:00 and a snooze at 07:10, due becomes 07:10.
                if (snoozed > now && snoozed < due) {
                    due = snoozed;
                }
                // Past times, such as an expired timer, are skipped. alarm.time is overwritten
                // with due, so the marshalled alarm carries its actual fire time.
                if (due > now && due != Long.MAX_VALUE && (next == null || due < next.time)) {
                    alarm.time = due;
                    next = alarm;
                }
            }
            c.close();
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        if (next != null) {
            intent.putExtra("intent.extra.alarm_raw", Alarm.marshall(next));
            // Same component and request code 0 mean each call replaces the one pending broadcast,
            // and FLAG_CANCEL_CURRENT drops the old extras so the new alarm bytes are delivered.
            am.set(AlarmManager.RTC_WAKEUP, next.time, PendingIntent.getBroadcast(context, 0,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            // PendingIntent matching ignores extras, so this cancels whatever alarm was scheduled
            // earlier.
            am.cancel(PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    public static void startTimerCountDown(Context context) {
        context.startService(new Intent(AlarmTimer.ACTION_COUNT_DOWN, null, context,
                TimerDownCounter.class));
    }

    public static String formatTime(Context context, Calendar c) {
        String format = DateFormat.is24HourFormat(context) ? "kk:mm" : "h:mm aa";
        return DateFormat.format(format, c).toString();
    }

    public static String formatTime(Context context, int hour, int minutes,
            Alarm.DaysOfWeek daysOfWeek) {
        return formatTime(context, calculateAlarm(hour, minutes, daysOfWeek));
    }

    /**
     * "30:00" under an hour, "01:30:00" from an hour; part seconds count as whole ones.
     */
    public static String formatTime(long millis, Formatter fmt) {
        // Rounds up to whole seconds and switches to the hour form at 3600 s. 1,801 ms gives 2 s,
        // "00:02"; 3,599,001 ms gives 3600 s, "01:00:00"; 5,400,000 ms gives "01:30:00".
        long seconds = (millis + 999) / 1000;
        if (seconds >= 3600) {
            return fmt.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return fmt.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The title of a ringtone, music or video Uri.
     */
    public static String getMediaTitle(Uri uri, Context context) {
        Cursor c = null;
        try {
            // Some Uris have no provider that answers this query; the exception is logged and the
            // method falls back to the ringtone title.
            c = context.getContentResolver().query(uri,
                    new String[] { MediaStore.MediaColumns.TITLE }, null, null, null);
        } catch (RuntimeException e) {
            Log.v("No media title for " + uri);
        }
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        // Falls back to the ringtone's title, or to the Uri's last path segment when getRingtone
        // returns null.
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        return ringtone != null ? ringtone.getTitle(context) : uri.getLastPathSegment();
    }
}
