/*
 * Receives alarm broadcasts and acts on the intent action: a clear action stops the ringing
 * service, a killed alarm posts a silenced notification, a snooze cancel clears that snooze and
 * reschedules, and deep-sleep state 5 disables expired alarms and stores the current time in
 * private preferences. Any other intent has to carry a marshalled alarm, which is dropped if it is
 * due at or before that stored time or more than thirty minutes ago. Otherwise the alarm is either
 * consumed silently with a toast, when a video player is in front and HDMI is on, or shown in an
 * alert activity while the ringing service starts.
 */
package com.motorola.blur.alarmclock;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Glue class: connects AlarmAlert IntentReceiver to AlarmAlert activity. Passes
 * through Alarm ID.
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Same file and key that AlarmService uses, which resets the key to -1 after a clock change.
     */
    private static final String RECEIVERPREFS = "receiverprefs";

    private static final String DEEPSLEEPMODE = "deepsleepmode";

    private static final String DEEP_SLEEP_OFF_TIME_MS = "deep_sleep_off_time_ms";

    /**
     * In seconds; multiplied by 1000 when compared with millisecond times.
     */
    private static final int STALE_WINDOW = 30 * 60; // 30 minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        /* Handle the Alarm notification onclick of Clear button */

        if ("clear_notification".equals(intent.getAction())) {
            context.stopService(new Intent("com.motorola.blur.alarmclock.ALARM_ALERT", null, context, AlarmKlaxon.class));
            return;
        }
        if ("alarm_killed".equals(intent.getAction())) {
            // Type 2 is the alarm timer, which gets no notification
            if (2 != intent.getIntExtra(
                    "alarm_killed_type", 0)) {
                byte[] alarmData = intent
                        .getByteArrayExtra("intent.extra.alarm_raw");
                // A null result is tolerated, since updateNotification then posts nothing.
                Alarm a = Alarm.unMarshall(alarmData);
                // The timeout extra defaults to -1 and is only formatted into the notification
                // text.
                updateNotification(context, a, intent.getIntExtra(
                        "alarm_killed_timeout", -1));
            }
            return;
        }
        /** Cancel Snooze notification on onclick of Stop(Cancel) button */
        if ("cancel_snooze".equals(intent.getAction())) {
            int id = intent.getIntExtra("alarm_id", -1);
            // The snooze is cleared first and then rescheduling runs on the updated state.
            Alarms.disableSnoozeAlert(context, id);
            Alarms.setNextAlert(context);
            return;
        }

        if ("com.motorola.internal.intent.action.DEEP_SLEEP".equals(intent.getAction())) {
            // -1 when the extra is missing; only state 5 is acted on, and every other state just
            // returns.
            int deepsleep = intent.getIntExtra("state", -1);
            final int DEEPSLEEPON = 5;
            if (deepsleep == DEEPSLEEPON) {
                 Alarms.disableExpiredAlarms(context);
                 Alarms.setNextAlert(context);
                 SharedPreferences prefs = context.getSharedPreferences(
                         RECEIVERPREFS,Context.MODE_PRIVATE);
                 SharedPreferences.Editor ed = prefs.edit();
                 // Stored as the cutoff checked below: any later alarm intent due at or before
                 // this moment is dropped.
                 long now = System.currentTimeMillis();
                 ed.putLong(DEEP_SLEEP_OFF_TIME_MS, now);
                 // commit writes synchronously, so the cutoff is saved before the receiver
                 // returns.
                 ed.commit();
            }
            return;
        }

        byte[] alarmData = intent.getByteArrayExtra("intent.extra.alarm_raw");
        Alarm alarm = Alarm.unMarshall(alarmData);
        if (alarm == null) {
            Log.v("AlarmReceiver failed to parse the alarm from the intent");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(RECEIVERPREFS,
                Context.MODE_PRIVATE);
        // -1 means no cutoff, the same value AlarmService stores after a clock change.
        long deepsleepOffTime = prefs.getLong(DEEP_SLEEP_OFF_TIME_MS, -1);
        // Alarms due at or before the recorded time are dropped. Their snooze is cleared, and for
        // the timer the count-down service is stopped too.
        if ((deepsleepOffTime != -1) && (alarm.time <= deepsleepOffTime)) {

            Alarms.disableSnoozeAlert(context, alarm.id);
            if (alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID) {
                context.stopService(new Intent("com.motorola.blur.alarmclock.COUNT_DOWN", null, context, TimerDownCounter.class));
            }
            return;
        }
        long now = System.currentTimeMillis();
        Log.v("AlarmReceiver.onReceive() id " + alarm.id + " setFor "
                + alarm.time + " now " + now);
        // Ignore alarms older than STALE_WINDOW
        if (now > alarm.time + STALE_WINDOW * 1000) {
            // Example: an alarm set for 07:00 that arrives at 07:31 is past 07:00 plus 1,800,000
            // ms and returns without clearing its snooze or rescheduling.
            return;
        }

        // True only when the video player is in front and HDMI is on; the alarm is then
        // acknowledged with a toast and never rings.
        boolean consumeAlarm = checkAlarmStatus(context);
        if (consumeAlarm) {
            Alarms.disableSnoozeAlert(context, alarm.id);
            // Repeating alarms stay enabled for their next repeat day.
            if (!alarm.daysOfWeek.isRepeatSet()) {
                Alarms.enableAlarm(context, alarm.id, false);
            }
            Alarms.setNextAlert(context);

            String label = alarm.label;

            if (label == null || (label.length() == 0)) {
                label = context.getText(R.string.default_label).toString();
            }

            Calendar c = Calendar.getInstance();
            c.setTime(new Date(alarm.time));
            String timeString = Alarms.formatTime(context, c);

            // The toast shows the label, or the default label when empty, above the formatted due
            // time.
            label = label + "\n" + timeString;

            Toast.makeText(context, label, Toast.LENGTH_LONG).show();

        } else {
            // Close dialogs and window shade
            AlarmAlertWakeLock.acquireScreenWakeLock(context);

            Intent closeDialogs = new Intent(
                    Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.sendBroadcast(closeDialogs);

            // The count down timer has its own alert activity.
            Class c = AlarmAlert.class;
            if (alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID) {
                c = AlarmTimerAlert.class;
            }

            Intent newIntent = new Intent(context, c);
            // The activity and the ringing service both receive the parsed alarm under the same
            // extra key, not the raw bytes.
            newIntent.putExtra("intent.extra.alarm", alarm);
            // NEW_TASK is required to start an activity from a receiver context; NO_USER_ACTION
            // marks the launch as not caused by the user.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);

            context.startActivity(newIntent);

            // Disable the snooze alert for this alarm
            Alarms.disableSnoozeAlert(context, alarm.id);
            // Disable a non-repeating alarm once it has fired
            if (!alarm.daysOfWeek.isRepeatSet()) {
                Alarms.enableAlarm(context, alarm.id, false);
            }
            // Schedule the next alarm
            Alarms.setNextAlert(context);

            // Play the alarm alert.

            Intent playAlarm = new Intent("com.motorola.blur.alarmclock.ALARM_ALERT", null, context, AlarmKlaxon.class);
            playAlarm.putExtra("intent.extra.alarm", alarm);
            context.startService(playAlarm);

            if (alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID) {
                // The timer has rung, so its count-down service is stopped.
                context.stopService(new Intent("com.motorola.blur.alarmclock.COUNT_DOWN", null, context, TimerDownCounter.class));
            }

        }

    }

    private NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private void updateNotification(Context context, Alarm alarm, int timeout) {
        NotificationManager nm = getNotificationManager(context);
        if (alarm != null) {

            PendingIntent intent;
            // Request code and notification id are the alarm id, so a later kill of the same alarm
            // replaces its earlier notification.
            if (alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID) {
                Intent timerIntent = new Intent(context, AlarmClock.class);
                timerIntent.setAction(Intent.ACTION_MAIN);
                timerIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                timerIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Opens the clock on tab 1 for the timer; CANCEL_CURRENT replaces any earlier
                // pending intent with this request code.
                timerIntent.putExtra("default_tab", 1);
                intent = PendingIntent
                        .getActivity(
                                context,
                                alarm.id,
                                timerIntent,
                                PendingIntent.FLAG_CANCEL_CURRENT);

            } else {
                Intent viewAlarm = new Intent(context, SetAlarm.class);
                viewAlarm.putExtra("alarm_id", alarm.id);
                intent = PendingIntent.getActivity(context, alarm.id,
                        viewAlarm, 0);
            }

            String label = alarm.getLabelOrDefault(context);

            Notification n = new Notification(R.drawable.stat_notify_alarm,
                    label, alarm.time);

            n.setLatestEventInfo(
                    context,
                    label,
                    context.getString(R.string.alarm_alert_alert_silenced,
                            timeout), intent);

            // Auto-cancel removes the notification once the user taps it.
            n.flags |= Notification.FLAG_AUTO_CANCEL;
            nm.notify(alarm.id, n);
        }
    }

    private boolean checkAlarmStatus(final Context context) {
        boolean consume = false;

        boolean isVideoPlayerRunning = false;
        boolean isHdmi = false;

        ActivityManager mgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the front task is examined; an empty list leaves the video flag false.
        List<ActivityManager.RunningTaskInfo> recentTasks = mgr.getRunningTasks(1);
        int numTasks = recentTasks.size();

        if (numTasks > 0) {
            ActivityManager.RunningTaskInfo task = recentTasks.get(0);
            // flattenToString gives "package/class", so a prefix test on the package name catches
            // any of the player's activities.
            String activityPkgName = task.topActivity.flattenToString();

            if (activityPkgName.startsWith("com.motorola.videoplayer")) {
                isVideoPlayerRunning = true;
            }
        }

        // Check for hdmicord dock status
        final Uri u = Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status");
        // An absent provider yields a null cursor, and a missing row leaves isHdmi false.
        final Cursor c = context.getContentResolver().query(u, null, "name='hdmi'", null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                final int VALUE_COL = c.getColumnIndexOrThrow("value");
                final String value = c.getString(VALUE_COL);
                if (value.equals("on")) {
                    isHdmi = true;
                }
            }
            c.close();
        }

        //Check for both video player running and HDMI conditions
        if (isVideoPlayerRunning && isHdmi) {
            consume = true;
        }
        return consume;
    }

}
