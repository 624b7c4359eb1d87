/*
 * Robolectric tests of the countdown timer, which is kept as alarm row 0 and runs through the same
 * scheduling path as ordinary alarms. Each test drives one screen (AlarmTimer, the times-up alert
 * or SetAlarmTimer) or the TimerDownCounter service. It then checks the row, the next broadcast in
 * the shadow AlarmManager, which services were started or stopped, and the clock text on screen.
 * Time moves only when the test idles the main looper, so the clock assertions depend on those
 * idle calls. The barButton helper is shared with SetAlarmTest.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotification;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimerTest {

    /**
     * The shadow application records started and stopped services, and the shadow AlarmManager
     * records pending broadcasts for AlarmsTest.scheduled to read.
     */
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowApplication mApp = shadowOf(mContext);
    private final ShadowAlarmManager mAlarmManager = shadowOf(
            (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    /** The n-th button that the screen put in its action bar. */
    static Button barButton(android.app.Activity screen, int n) {
        // Children of the bar keep the order they were added in. Index 0 is start/cancel on the
        // timer, dismiss on the alert and done in the alarm editor; index 1 is revert in the
        // editor.
        return (Button) ((ViewGroup) screen.findViewById(R.id.abwidget)).getChildAt(n);
    }

    private static String clock(android.app.Activity screen) {
        return ((TextView) screen.findViewById(R.id.digitalClock)).getText().toString();
    }

    private AlarmTimer start(int hour, int minute) {
        // setupActivity runs the screen through resume. The minute picker must start at 30 before
        // it is overwritten, so a changed default fails every test that calls start.
        AlarmTimer timer = Robolectric.setupActivity(AlarmTimer.class);
        assertEquals(30, ((TimePicker) timer.findViewById(R.id.minute)).getCurrent());
        ((TimePicker) timer.findViewById(R.id.hour)).setCurrent(hour);
        ((TimePicker) timer.findViewById(R.id.minute)).setCurrent(minute);
        // Tapping bar button 0 with a nonzero duration starts the timer.
        barButton(timer, 0).performClick();
        return timer;
    }

    @Test
    public void startStoresTheTimerAndCountsDownUntilCancelled() {
        // Taking the time before starting brackets the stored due time: 1 h 30 min is 3600000 + 30
        // × 60000 = 5400000 ms, so the row must fall between before + 5400000 and now + 5400000.
        long before = System.currentTimeMillis();
        AlarmTimer timer = start(1, 30);
        Alarm row = Alarms.getAlarm(mContext.getContentResolver(), 0);
        assertTrue(row.enabled);
        assertEquals(1, row.hour);
        assertTrue(row.time >= before + 5400000 && row.time <= System.currentTimeMillis() + 5400000);
        // The pending broadcast carries row 0, so the timer is scheduled like any alarm.
        assertEquals(0, AlarmsTest.scheduled(mAlarmManager).id);
        assertEquals(TimerDownCounter.class.getName(),
                mApp.getNextStartedService().getComponent().getClassName());
        // The first tick shows the whole duration, with hours because it is at least an hour.
        ShadowLooper.idleMainLooper();
        assertEquals("01:30:00", clock(timer));
        // Advancing the looper clock by 2 s moves the display to 01:29:58, so the countdown is
        // driven by posted main-looper work.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("01:29:58", clock(timer));

        // A second tap on the same button cancels. It disables the row, removes the broadcast and
        // stops the service, and the hour picker is still on screen.
        barButton(timer, 0).performClick();
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 0).enabled);
        assertNull(AlarmsTest.scheduled(mAlarmManager));
        assertEquals(TimerDownCounter.class.getName(),
                mApp.getNextStoppedService().getComponent().getClassName());
        assertNotNull(timer.findViewById(R.id.hour));
    }

    @Test
    public void zeroStoresNothing() {
        // A 0:00 duration leaves the row disabled and starts no service, so no zero-length timer
        // can be scheduled.
        AlarmTimer timer = start(0, 0);
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 0).enabled);
        assertNull(mApp.getNextStartedService());
        assertNotNull(timer.findViewById(R.id.hour));
    }

    @Test
    public void reopeningWhileRunningShowsTheTimeLeftAndMenuOpensSettings() {
        // Writes row 0 straight to the provider, enabled and due in 600000 ms. On opening, the
        // screen shows the time left, 10 minutes, without hours because it is under an hour.
        AlarmsTest.update(mContext, 0, "alarmtime", System.currentTimeMillis() + 600000);
        AlarmsTest.update(mContext, 0, "enabled", 1);
        AlarmTimer timer = Robolectric.setupActivity(AlarmTimer.class);
        assertEquals("10:00", clock(timer));
        shadowOf(timer).clickMenuItem(Menu.FIRST);
        assertEquals(SetAlarmTimer.class.getName(),
                shadowOf(timer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void countDownServiceKeepsOneNotificationWhileRunning() {
        // Due in 90000 ms, which is 1 min 30 s, so the ongoing notification reads "01:30
        // remaining". Destroying the service removes it, leaving none.
        AlarmsTest.update(mContext, 0, "alarmtime", System.currentTimeMillis() + 90000);
        ServiceController<TimerDownCounter> service = Robolectric.buildService(
                TimerDownCounter.class, new Intent(AlarmTimer.ACTION_COUNT_DOWN)).create()
                .startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());
        ShadowNotification n = shadowOf(shadowOf(nm).getNotification(-1));
        assertEquals("01:30 remaining", n.getContentText());
        assertTrue(n.isOngoing());
        service.destroy();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void timesUpScreenRingsUntilDismissed() {
        // The alert's clock format follows the row's hour column, not the time left. Hour 1 gives
        // "00:00:00", and hour 0 (set again at the end of the test) gives "00:00".
        AlarmsTest.update(mContext, 0, "hour", 1);
        AlarmAlertBase alert = AlarmAlertTest.ring(mContext, 0, System.currentTimeMillis()).get();
        assertEquals("00:00:00", clock(alert));
        assertEquals("Time's up",
                ((TextView) alert.findViewById(R.id.alarm_timer_label)).getText().toString());
        assertTrue(alert.mPlayer.isPlaying());
        // Dismissing finishes the alert and stops its player.
        barButton(alert, 0).performClick();
        assertTrue(alert.isFinishing());
        assertFalse(alert.mPlayer.isPlaying());

        AlarmsTest.update(mContext, 0, "hour", 0);
        assertEquals("00:00", clock(AlarmAlertTest.ring(mContext, 0, System.currentTimeMillis()).get()));
    }

    @Test
    public void timesUpAutoSnoozesOnce() {
        AlarmAlertBase alert = AlarmAlertTest.ring(mContext, 0, System.currentTimeMillis()).get();
        // The first kill broadcast keeps the alert open and schedules row 0 again. After the
        // player is restarted, a second broadcast only stops it and leaves the scheduled time as
        // it was, so the automatic snooze happens once.
        Intent killed = new Intent("alarm_killed").putExtra("alarm_killed_type", 2)
                .putExtra("intent.extra.alarm_raw", Alarm.marshall(alert.mAlarm));
        mContext.sendBroadcast(killed);
        ShadowLooper.idleMainLooper();
        assertFalse(alert.isFinishing());
        assertEquals(0, AlarmsTest.scheduled(mAlarmManager).id);
        long snoozedUntil = AlarmsTest.scheduled(mAlarmManager).time;

        alert.mPlayer.play(alert.mAlarm, null);
        mContext.sendBroadcast(killed);
        ShadowLooper.idleMainLooper();
        assertFalse(alert.mPlayer.isPlaying());
        assertEquals(snoozedUntil, AlarmsTest.scheduled(mAlarmManager).time);
    }

    @Test
    public void timerSettingsAreStoredOnPause() {
        // Vibrate is unchecked, yet choosing "Vibrate only" disables that box, and pausing stores
        // vibrate as true. The sound choice therefore overrides the checkbox when the settings are
        // written to row 0.
        org.robolectric.android.controller.ActivityController<SetAlarmTimer> controller =
                Robolectric.buildActivity(SetAlarmTimer.class).setup();
        SetAlarmTimer settings = controller.get();
        ((android.preference.CheckBoxPreference) settings.findPreference("timer_setting_vibrate"))
                .setChecked(false);
        ((android.preference.CheckBoxPreference) settings.findPreference(
                "timer_setting_backupalarm")).setChecked(true);
        settings.onSoundChanged("Vibrate only", SetAlarm.VIBRATE_ONLY);
        assertFalse(settings.findPreference("timer_setting_vibrate").isEnabled());
        controller.pause();
        Alarm row = Alarms.getAlarm(mContext.getContentResolver(), 0);
        assertTrue(row.vibrate);
        assertTrue(row.backup);
        assertEquals(SetAlarm.VIBRATE_ONLY, row.sound);
    }
}
