/*
 * Tests of the Alarms helpers and the Alarm data class. They cover saving and scheduling the
 * earliest due alarm, snooze or timer, what a fired broadcast starts, turning off expired one-shot
 * alarms, next-occurrence dates, marshalling and time-left formatting. The update and scheduled
 * helpers are shared with AlarmTimerTest: update writes a column directly, and scheduled reads
 * back what the shadow AlarmManager holds.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager mAlarmManager = shadowOf(
            (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));

    /**
     * The value is always written as its toString text, so ints and longs reach the provider as
     * strings on the row URI for that id.
     */
    static void update(Context context, int id, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, value.toString());
        context.getContentResolver().update(
                ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI, id), values, null, null);
    }

    /** The alarm that the scheduled broadcast carries; its time is when it is due. */
    static Alarm scheduled(ShadowAlarmManager alarmManager) {
        // Returns null when nothing is pending, which callers assert to prove a cancellation.
        ShadowAlarmManager.ScheduledAlarm next = alarmManager.peekNextScheduledAlarm();
        if (next == null) {
            return null;
        }
        // The shadow PendingIntent keeps the Intent it was made from, so its extras can be read
        // back.
        Intent intent = shadowOf(next.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        Alarm alarm = Alarm.unMarshall(intent.getByteArrayExtra("intent.extra.alarm_raw"));
        // Every caller thereby also checks that the carried alarm's time equals the moment the
        // broadcast is set to fire.
        assertEquals(next.triggerAtTime, alarm.time);
        return alarm;
    }

    @Test
    public void alarmSavedAheadIsScheduledAndItsBroadcastRingsIt() {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.MINUTE, 5);
        // Row 3 is set to the hour and minute five minutes ahead, so it is due within the same
        // day.
        Alarm alarm = Alarms.getAlarm(mContext.getContentResolver(), 3);
        alarm.hour = at.get(Calendar.HOUR_OF_DAY);
        alarm.minutes = at.get(Calendar.MINUTE);
        alarm.enabled = true;
        alarm.label = "Tea";
        Alarms.setAlarm(mContext, alarm);

        // Seconds and milliseconds are cleared only after the hour and minute are read, because
        // the alarm fires at the start of its minute.
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        Alarm due = scheduled(mAlarmManager);
        assertEquals(3, due.id);
        assertEquals("Tea", due.label);
        assertEquals(at.getTimeInMillis(), due.time);

        // Firing the broadcast starts the AlarmAlert screen carrying row 3, plus the AlarmKlaxon
        // service.
        mAlarmManager.fireAlarm(mAlarmManager.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent ring = shadowOf(mContext).getNextStartedActivity();
        assertEquals(AlarmAlert.class.getName(), ring.getComponent().getClassName());
        assertEquals(3, ((Alarm) ring.getParcelableExtra("intent.extra.alarm")).id);
        assertEquals(AlarmKlaxon.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
        // A one-shot alarm is off once it has rung, so nothing is due any more.
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
        assertNull(scheduled(mAlarmManager));
    }

    @Test
    public void earliestOfAlarmSnoozeAndTimerIsScheduled() {
        long now = System.currentTimeMillis();
        Alarms.enableAlarm(mContext, 2, true);
        // Row 2's own due time is kept so the test can check it comes back once the snoozes are
        // cleared.
        long alarmDue = scheduled(mAlarmManager).time;
        assertTrue(alarmDue > now);

        // The snooze of a disabled alarm still rings, when it is first.
        Alarms.saveSnoozeAlert(mContext, 1, now + 60000);
        assertEquals(1, scheduled(mAlarmManager).id);
        assertEquals(now + 60000, scheduled(mAlarmManager).time);

        // The timer row, due in 30 s, beats the snooze due in 60 s, so the earliest of all three
        // kinds wins.
        update(mContext, 0, "alarmtime", now + 30000);
        Alarms.enableAlarm(mContext, 0, true);
        assertEquals(0, scheduled(mAlarmManager).id);
        assertEquals(now + 30000, scheduled(mAlarmManager).time);

        // Clearing another alarm's snooze keeps this one.
        Alarms.enableAlarm(mContext, 0, false);
        Alarms.disableSnoozeAlert(mContext, 2);
        assertEquals(1, scheduled(mAlarmManager).id);
        // With both the timer and the snooze gone, row 2's own time is scheduled again. Deleting
        // row 2 then leaves nothing pending.
        Alarms.disableSnoozeAlert(mContext, 1);
        assertEquals(2, scheduled(mAlarmManager).id);
        assertEquals(alarmDue, scheduled(mAlarmManager).time);

        Alarms.deleteAlarm(mContext, 2);
        assertNull(scheduled(mAlarmManager));
    }

    @Test
    public void expiredOneShotAlarmsAreDisabled() {
        long past = System.currentTimeMillis() - 60000;
        for (int id = 1; id <= 3; id++) {
            update(mContext, id, "enabled", 1);
            // Rows 1 and 3 became due a minute ago. Row 2 is due at past + 3600000, which is 59
            // minutes from now.
            update(mContext, id, "alarmtime", id == 2 ? past + 3600000 : past);
        }
        Alarms.disableExpiredAlarms(mContext);
        assertTrue(Alarms.getAlarm(mContext.getContentResolver(), 1).enabled); // repeats
        assertTrue(Alarms.getAlarm(mContext.getContentResolver(), 2).enabled); // not yet due
        assertFalse(Alarms.getAlarm(mContext.getContentResolver(), 3).enabled);
    }

    @Test
    public void nextOccurrenceFallsOnARepeatDay() {
        Calendar now = Calendar.getInstance();
        Alarm.DaysOfWeek none = new Alarm.DaysOfWeek(0);
        // A time already passed today comes tomorrow.
        Calendar passed = Alarms.calculateAlarm(now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE), none);
        assertTrue(passed.getTimeInMillis() > now.getTimeInMillis());
        assertTrue(passed.getTimeInMillis() <= now.getTimeInMillis() + 86400000L);

        // Only the day after tomorrow: bit 0 is Monday.
        int dayAfterTomorrow = (now.get(Calendar.DAY_OF_WEEK) + 7 - 2 + 2) % 7;
        Alarm.DaysOfWeek days = new Alarm.DaysOfWeek(1 << dayAfterTomorrow);
        Calendar next = Alarms.calculateAlarm(0, 0, days);
        Calendar expected = (Calendar) now.clone();
        expected.add(Calendar.DAY_OF_YEAR, 2);
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(0, next.get(Calendar.HOUR_OF_DAY));
        assertTrue(days.isRepeatSet());
        assertFalse(none.isRepeatSet());
        // No bits gives "Never", and all seven bits (0x7f) give "Every day".
        assertEquals("Never", none.toString(mContext, true));
        assertEquals("Every day", new Alarm.DaysOfWeek(0x7f).toString(mContext, true));
    }

    @Test
    public void rawAlarmRoundTripsAndBadBytesGiveNull() {
        Alarm alarm = Alarms.getAlarm(mContext.getContentResolver(), 2);
        alarm.time = 1234L;
        alarm.label = "x";
        // A marshall and unMarshall round trip keeps id, time, the coded days and the alert. Null
        // bytes give null.
        Alarm back = Alarm.unMarshall(Alarm.marshall(alarm));
        assertEquals(2, back.id);
        assertEquals(1234L, back.time);
        assertEquals(96, back.daysOfWeek.getCoded());
        assertEquals(alarm.alert, back.alert);
        assertNull(Alarm.unMarshall(null));
        // Row 1 has no label of its own here, so the default "Alarm" is returned.
        assertEquals("Alarm", Alarms.getAlarm(mContext.getContentResolver(), 1)
                .getLabelOrDefault(mContext));
    }

    @Test
    public void timeLeftFormatsWithHoursOnlyFromAnHour() {
        Alarms.Formatter fmt = new Alarms.Formatter();
        // Times under an hour print as mm:ss, and 1800000 ms is 30 minutes. A single millisecond
        // shows as "00:01", so part of a second counts up. 5400000 ms, which is 90 minutes, gains
        // an hour field.
        assertEquals("30:00", Alarms.formatTime(1800000L, fmt));
        assertEquals("00:01", Alarms.formatTime(1, fmt));
        assertEquals("01:30:00", Alarms.formatTime(5400000L, fmt));
    }
}
