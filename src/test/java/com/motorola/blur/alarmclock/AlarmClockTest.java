/*
 * Robolectric tests of the launcher activity AlarmClock and of the time-change path that ends in
 * AlarmService. launch builds the activity from an intent and idles the main looper so queued work
 * has run before any assertion. The tests check the alarm list rows and the intent for editing an
 * alarm, the default_tab extra choosing the timer tab, and a time-change broadcast starting
 * AlarmService, whose run resets the deep-sleep record, disables an expired one-shot alarm and
 * schedules a repeating one.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmClockTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    private AlarmClock launch(Intent intent) {
        AlarmClock clock = Robolectric.buildActivity(AlarmClock.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return clock;
    }

    @Test
    public void launcherListsTheAlarmsAndTapOpensTheEditor() {
        // Only alarm 2 is enabled, so only its row's check box should be on.
        AlarmsTest.update(mContext, 2, "enabled", 1);
        AlarmClock clock = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, clock.getTabHost().getCurrentTab());
        ListView list = (ListView) clock.findViewById(R.id.alarms_list);
        // The provider holds four rows, with the timer as row 0, but the list shows three, so
        // child 1 is alarm 2 and child 0 is alarm 1.
        assertEquals(3, list.getChildCount());
        assertEquals("8:30 AM", ((TextView) list.getChildAt(1).findViewById(R.id.timeDisplay))
                .getText());
        // The seeded daysofweek 96 sets bits 5 and 6, which the row shows as "Sat, Sun".
        assertEquals("Sat, Sun", ((TextView) list.getChildAt(1).findViewById(R.id.daysOfWeek))
                .getText());
        assertTrue(((android.widget.CheckBox) list.getChildAt(1).findViewById(R.id.alarmButton))
                .isChecked());
        assertFalse(((android.widget.CheckBox) list.getChildAt(0).findViewById(R.id.alarmButton))
                .isChecked());

        // Tapping a row starts SetAlarm with that alarm's id under "alarm_id".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent edit = shadowOf(clock).getNextStartedActivity();
        assertEquals(SetAlarm.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("alarm_id", -1));
    }

    @Test
    public void defaultTabOneOpensTheTimer() {
        // Tab index 1 is the one tagged "timer".
        AlarmClock clock = launch(new Intent(Intent.ACTION_MAIN).putExtra("default_tab", 1));
        assertEquals(1, clock.getTabHost().getCurrentTab());
        assertEquals("timer", clock.getTabHost().getCurrentTabTag());
    }

    @Test
    public void timeSetStartsTheServiceThatReschedules() {
        // Preset to 5 so the later check can see the service reset it to -1.
        mContext.getSharedPreferences("receiverprefs", Context.MODE_PRIVATE).edit()
                .putLong("deep_sleep_off_time_ms", 5).commit();
        // A one-shot alarm on with its time passed, and a repeating one not yet set.
        AlarmsTest.update(mContext, 3, "enabled", 1);
        // Alarm 1 is seeded with daysofweek 31, alarm 3 with 0 and alarmtime 0, so alarm 3 is
        // already past.
        AlarmsTest.update(mContext, 1, "enabled", 1);
        mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(mContext).getNextStartedService();
        assertEquals(AlarmService.class.getName(), start.getComponent().getClassName());
        assertEquals(Intent.ACTION_TIME_CHANGED, start.getAction());

        ShadowAlarmManager alarmManager = shadowOf(
                (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
        assertNull(alarmManager.peekNextScheduledAlarm());
        // onHandleIntent is called directly so the work runs synchronously on the test thread.
        Robolectric.buildService(AlarmService.class, start).create().get().onHandleIntent(start);
        assertEquals(-1, mContext.getSharedPreferences("receiverprefs", Context.MODE_PRIVATE)
                .getLong("deep_sleep_off_time_ms", 0));
        // The past one-shot alarm is turned off, and the repeating alarm 1 becomes the next
        // scheduled alarm.
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
        assertEquals(1, AlarmsTest.scheduled(alarmManager).id);
    }
}
