/*
 * Robolectric tests of AlarmKlaxon's ring timeout and of a new alarm replacing the ringing one.
 * ring sends one start command per alarm, with the alarm as a parcelable and its id as the start
 * id. kills() summarises the "alarm_killed" broadcasts sent so far as "id:type" in send order.
 * Idling the main looper for minutes of time fires the service's timers.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmKlaxonTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets its own created service.
     */
    private final ServiceController<AlarmKlaxon> mKlaxon =
            Robolectric.buildService(AlarmKlaxon.class).create();

    private void ring(int id) {
        mKlaxon.withIntent(new Intent("com.motorola.blur.alarmclock.ALARM_ALERT")
                .putExtra("intent.extra.alarm", Alarms.getAlarm(mContext.getContentResolver(), id)))
                .startCommand(0, id);
    }

    /** The kills broadcast so far, as "id:type". */
    private String kills() {
        StringBuilder kills = new StringBuilder();
        List<Intent> sent = shadowOf(mContext).getBroadcastIntents();
        for (Intent intent : sent) {
            if ("alarm_killed".equals(intent.getAction())) {
                // The alarm travels as marshalled bytes, so it is unmarshalled to read its id.
                kills.append(Alarm.unMarshall(intent.getByteArrayExtra("intent.extra.alarm_raw")).id)
                        .append(':').append(intent.getIntExtra("alarm_killed_type", -1)).append(' ');
            }
        }
        return kills.toString().trim();
    }

    @Test
    public void ringingAlarmIsKilledAfterTheAlertDuration() {
        ring(2);
        // Nothing is killed after 29 minutes; the 30th minute kills alarm 2 with type 1.
        ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
        assertEquals("", kills());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertEquals("2:1", kills());
        // AlarmReceiver turns the kill into the "silenced" notification.
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // (The minutes come from the wall clock, which Robolectric's looper does not move.)
        assertTrue(shadowOf(shadowOf(nm).getNotification(2)).getContentText().toString()
                .startsWith("Alarm silenced after "));
        // A further hour brings no second kill, so the timeout fires once.
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertEquals("2:1", kills());
    }

    @Test
    public void secondAlarmKillsTheFirst() {
        ring(1);
        ring(2);
        ring(0);
        ring(3);
        // Each new alarm kills the one ringing before it: starting 2 kills 1 with type 0, starting
        // 0 kills 2 with type 1, and starting 3 kills 0 with type 1. Alarm 3 is still ringing.
        assertEquals("1:0 2:1 0:1", kills());
        // After destroy, an hour of looper time produces no timeout kill of alarm 3.
        mKlaxon.destroy();
        ShadowLooper.idleMainLooper(60, TimeUnit.MINUTES);
        assertEquals("1:0 2:1 0:1", kills());
    }
}
