/*
 * Robolectric tests that call AlarmReceiver.onReceive directly. alarmIntent loads a row, sets its
 * due time and puts it, marshalled, under the raw extra, the same way the ring helper in
 * AlarmAlertTest does. The tests check the timer's own screen, the dropping of stale deliveries
 * and of deliveries due at the recorded deep-sleep time, alarms consumed with a toast while a
 * video plays over HDMI, and the notification posted for a killed alarm. Shadows of the
 * application and AlarmManager record what the receiver started, stopped and scheduled.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowApplication mApp = shadowOf(mContext);
    private final ShadowAlarmManager mAlarmManager = shadowOf(
            (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    private Intent alarmIntent(int id, long time) {
        Alarm alarm = Alarms.getAlarm(mContext.getContentResolver(), id);
        alarm.time = time;
        return new Intent(mContext, AlarmReceiver.class)
                .putExtra("intent.extra.alarm_raw", Alarm.marshall(alarm));
    }

    private void receive(Intent intent) {
        new AlarmReceiver().onReceive(mContext, intent);
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void timerRingsOnItsOwnScreenAndStopsTheCountDown() {
        // The timer row rings on AlarmTimerAlert, starts AlarmKlaxon with the alarm as a
        // parcelable, and stops the TimerDownCounter service.
        receive(alarmIntent(0, System.currentTimeMillis()));
        assertEquals(AlarmTimerAlert.class.getName(), className(mApp.getNextStartedActivity()));
        Intent klaxon = mApp.getNextStartedService();
        assertEquals(AlarmKlaxon.class.getName(), className(klaxon));
        assertEquals(0, ((Alarm) klaxon.getParcelableExtra("intent.extra.alarm")).id);
        assertEquals(TimerDownCounter.class.getName(), className(mApp.getNextStoppedService()));
    }

    @Test
    public void staleAndDeepSleepDeliveriesAreDropped() {
        long now = System.currentTimeMillis();
        // A delivery 31 minutes past its time starts no screen.
        receive(alarmIntent(1, now - 31 * 60000L));
        assertNull(mApp.getNextStartedActivity());

        // Sets up an enabled one-shot alarm 3 a minute in the past and a snooze of alarm 2 a
        // minute ahead.
        AlarmsTest.update(mContext, 3, "enabled", 1);
        AlarmsTest.update(mContext, 3, "alarmtime", now - 60000);
        Alarms.saveSnoozeAlert(mContext, 2, now + 60000);
        // State 4 leaves alarm 3 alone; state 5 disables it and records a time no earlier than now
        // in "receiverprefs".
        receive(new Intent("com.motorola.internal.intent.action.DEEP_SLEEP").putExtra("state", 4));
        assertTrue(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
        receive(new Intent("com.motorola.internal.intent.action.DEEP_SLEEP").putExtra("state", 5));
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
        long recorded = mContext.getSharedPreferences("receiverprefs", Context.MODE_PRIVATE)
                .getLong("deep_sleep_off_time_ms", -1);
        assertTrue(recorded >= now);

        // Due at the recorded time: dropped, and its snooze cleared.
        receive(alarmIntent(2, recorded));
        assertNull(mApp.getNextStartedActivity());
        assertNull(mAlarmManager.peekNextScheduledAlarm());
        // One millisecond after the recorded time the alarm rings normally.
        receive(alarmIntent(2, recorded + 1));
        assertEquals(AlarmAlert.class.getName(), className(mApp.getNextStartedActivity()));
    }

    @Test
    public void videoOnHdmiConsumesTheAlarmWithAToast() {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        // A fake top task with the video player's component, and a cursor that answers "on" for
        // any column of the HDMI status URI.
        task.topActivity = new ComponentName("com.motorola.videoplayer", "Player");
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        shadowOf(mContext.getContentResolver()).setCursor(
                Uri.parse("content://com.motorola.provider.hdmi_status/hdmi_status"),
                new BaseCursor() {
                    @Override
                    public boolean moveToFirst() {
                        return true;
                    }

                    @Override
                    public int getColumnIndexOrThrow(String column) {
                        return 0;
                    }

                    @Override
                    public String getString(int column) {
                        return "on";
                    }

                    @Override
                    public void close() {
                    }
                });
        AlarmsTest.update(mContext, 1, "enabled", 1);
        AlarmsTest.update(mContext, 3, "enabled", 1);
        AlarmsTest.update(mContext, 3, "message", "Pills");

        // Both alarms are consumed with no screen and no klaxon; the toast starts with the label
        // and a newline.
        receive(alarmIntent(1, System.currentTimeMillis()));
        receive(alarmIntent(3, System.currentTimeMillis()));
        assertNull(mApp.getNextStartedActivity());
        assertNull(mApp.getNextStartedService());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pills\n"));
        // Alarm 1 repeats (daysofweek 31) and stays enabled; the one-shot alarm 3 is turned off.
        assertTrue(Alarms.getAlarm(mContext.getContentResolver(), 1).enabled); // repeats
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
    }

    @Test
    public void killedAlarmPostsTheSilencedNotification() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Kills the timer and alarm 2 with type 1 and a 30-minute timeout; the bytes come from
        // alarmIntent with time 0.
        for (int id : new int[] { 0, 2 }) {
            receive(new Intent("alarm_killed").putExtra("alarm_killed_type", 1)
                    .putExtra("alarm_killed_timeout", 30)
                    .putExtra("intent.extra.alarm_raw", alarmIntent(id, 0)
                            .getByteArrayExtra("intent.extra.alarm_raw")));
        }
        Notification n = shadowOf(nm).getNotification(2);
        ShadowNotification shadow = shadowOf(n);
        // Alarm 2 has no label, so the title is the plain "Alarm".
        assertEquals("Alarm", shadow.getContentTitle());
        assertEquals("Alarm silenced after 30 minutes", shadow.getContentText());
        // Tapping opens SetAlarm for alarm 2, while the timer's notification opens AlarmClock on
        // tab 1.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SetAlarm.class.getName(), className(open));
        assertEquals(2, open.getIntExtra("alarm_id", -1));
        Intent timer = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals(AlarmClock.class.getName(), className(timer));
        assertEquals(1, timer.getIntExtra("default_tab", 0));

        // Type 2 posts nothing.
        nm.cancelAll();
        receive(new Intent("alarm_killed").putExtra("alarm_killed_type", 2)
                .putExtra("intent.extra.alarm_raw", alarmIntent(2, 0)
                        .getByteArrayExtra("intent.extra.alarm_raw")));
        // cancelAll emptied the manager first, so any notification from the type-2 kill would show
        // here.
        assertEquals(0, shadowOf(nm).size());
    }
}
