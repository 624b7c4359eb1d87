/*
 * Robolectric tests of the alarm ringing screen. The static ring helper feeds a marshalled alarm
 * to AlarmReceiver, takes the activity that the receiver started and builds it through resume.
 * setUp registers the default alarm tone so the shadow player can load it, records every
 * MediaPlayer created, and labels and enables alarm 3, which every test then rings. The other
 * helpers read shadows for the player state, vibration and the last broadcast. The tests cover
 * display, sound fallback, snoozing, slider dismissal, volume-key settings, kill and notify
 * broadcasts, tabletop mode and lifecycle.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmAlertTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private final ShadowApplication mApp = shadowOf(mContext);
    private final ShadowAlarmManager mAlarmManager = shadowOf(
            (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE));
    /**
     * MediaPlayers in creation order, filled by the create listener set in setUp; playing() looks
     * only at the newest one.
     */
    private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mContext,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
        // Alarm 3 becomes the "Tea" alarm, enabled; every test's ring() and the assertions on its
        // label rely on this row.
        AlarmsTest.update(mContext, 3, "message", "Tea");
        AlarmsTest.update(mContext, 3, "enabled", 1);
    }

    /** The ringing screen as AlarmReceiver opens it for the alarm. */
    static ActivityController<? extends AlarmAlertBase> ring(Context context, int id, long time) {
        // The time is overwritten with the caller's value so the receiver treats the delivery as
        // due; AlarmReceiverTest shows that one 31 minutes late is dropped.
        Alarm alarm = Alarms.getAlarm(context.getContentResolver(), id);
        alarm.time = time;
        new AlarmReceiver().onReceive(context, new Intent(context, AlarmReceiver.class)
                .putExtra("intent.extra.alarm_raw", Alarm.marshall(alarm)));
        Intent launch = shadowOf((Application) context.getApplicationContext())
                .getNextStartedActivity();
        // Id 0 is the timer row, which the receiver opens on AlarmTimerAlert; every other id opens
        // AlarmAlert.
        Class<? extends AlarmAlertBase> screen = id == 0 ? AlarmTimerAlert.class
                : AlarmAlert.class;
        // setup() runs create, start and resume, so the screen is ringing when it is returned.
        return Robolectric.buildActivity(screen, launch).setup();
    }

    private AlarmAlert ring() {
        return (AlarmAlert) ring(mContext, 3, System.currentTimeMillis()).get();
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE))
                .isVibrating();
    }

    /**
     * Throws if no player has been created, so call it only after something should be playing.
     */
    private boolean playing() {
        return shadowOf(mPlayers.get(mPlayers.size() - 1)).getState()
                == ShadowMediaPlayer.State.STARTED;
    }

    /**
     * The most recent broadcast of the whole test; it throws if none was sent.
     */
    private Intent lastBroadcast() {
        List<Intent> sent = mApp.getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void ringingScreenShowsLabelTimeAndPlays() {
        AlarmAlert alert = ring();
        assertEquals("Tea", ((TextView) alert.findViewById(R.id.alarmAlertName)).getText());
        TextView clock = (TextView) alert.findViewById(R.id.digitalClock);
        // The default 12-hour format ends in AM or PM.
        assertTrue(clock.getText().toString().endsWith("M"));
        // The clock follows the system's 24-hour setting at the next tick.
        Settings.System.putString(mContext.getContentResolver(), Settings.System.TIME_12_24, "24");
        // Changing the setting alone does not redraw; the tick broadcast, delivered once the main
        // looper is idled, makes the clock re-format.
        mContext.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        ShadowLooper.idleMainLooper();
        assertEquals(Alarms.formatTime(mContext, java.util.Calendar.getInstance()),
                clock.getText().toString());
        assertFalse(clock.getText().toString().endsWith("M"));
        assertTrue(playing());
        assertTrue(mPlayers.get(0).isLooping());
        assertTrue(vibrating());
        // The default alarms raise their volume step by step.
        assertEquals(0.1f, shadowOf(mPlayers.get(0)).getLeftVolume(), 0.001f);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0.2f, shadowOf(mPlayers.get(0)).getLeftVolume(), 0.001f);
    }

    @Test
    public void unplayableAlertFallsBackToTheDefaultToneAndSilentPlaysNothing() {
        // A media URI with no registered info, so the screen cannot play it and must switch to the
        // default alarm tone checked below.
        AlarmsTest.update(mContext, 3, "alert", "content://media/internal/audio/media/99");
        AlarmsTest.update(mContext, 3, "vibrate", 0);
        ring();
        assertTrue(playing());
        assertEquals(DataSource.toDataSource(mContext, RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_ALARM)), shadowOf(mPlayers.get(0)).getDataSource());
        // vibrate=0 on the row turns vibration off, independently of the sound.
        assertFalse(vibrating());

        AlarmsTest.update(mContext, 3, "alert", "Silent");
        // Cleared first so that any player created for the silent alert would show up in the
        // emptiness check.
        mPlayers.clear();
        // The screen's mPlayer still reports playing for "Silent", yet no MediaPlayer is ever
        // created.
        assertTrue(ring().mPlayer.isPlaying());
        assertTrue(mPlayers.isEmpty());
    }

    @Test
    public void tapSnoozesAndRingsAgainAfterTheSnoozeMinutes() throws Exception {
        // The snooze length is read as a string of minutes from the default preferences.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("snooze_duration", "10").commit();
        AlarmAlert alert = ring();
        // Taken before the click so the rescheduled time can be bounded on both sides: 10 minutes
        // is 600000 ms, so it must lie between before+600000 and now+600000.
        long before = System.currentTimeMillis();
        alert.findViewById(R.id.snooze).performClick();

        assertTrue(alert.isFinishing());
        assertFalse(playing());
        assertFalse(vibrating());
        assertEquals("Snoozing for 10 minutes", ShadowToast.getTextOfLatestToast());
        // A true notify type marks a snooze; the slider dismissal below sends false.
        assertTrue(lastBroadcast().getBooleanExtra("alarm_notify_type", false));
        Alarm again = AlarmsTest.scheduled(mAlarmManager);
        assertEquals(3, again.id);
        assertTrue(again.time >= before + 600000 && again.time <= System.currentTimeMillis() + 600000);

        // Its notification's cancel reaches AlarmReceiver, which clears the snooze.
        NotificationManager nm = (NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // The notification id is the alarm id.
        Notification n = shadowOf(nm).getNotification(3);
        assertEquals("Tea (snoozed)", shadowOf(n).getContentTitle());
        // Sending the delete intent only queues delivery; idling the main looper runs
        // AlarmReceiver.
        n.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertNull(AlarmsTest.scheduled(mAlarmManager));
    }

    /**
     * Drags along y=10 from x=1 to x=1+distance with one stop halfway, all three events sharing
     * one timestamp.
     */
    private void slide(View slider, float distance) {
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1 + distance / 2, 10, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1 + distance, 10, 0));
    }

    @Test
    public void slideToTheEndDismisses() {
        AlarmAlert alert = ring();
        View slider = alert.findViewById(R.id.dismissSlider);
        assertTrue(slider.getWidth() > 0);
        // A third of the width is released short of the end, so the alarm keeps ringing and the
        // screen stays.
        slide(slider, slider.getWidth() / 3f);
        assertFalse(alert.isFinishing());
        assertTrue(playing());
        slide(slider, slider.getWidth());
        assertTrue(alert.isFinishing());
        assertFalse(playing());
        assertFalse(lastBroadcast().getBooleanExtra("alarm_notify_type", true));
        // Dismissal also stops the AlarmKlaxon service, and nothing is scheduled again.
        assertEquals(AlarmKlaxon.class.getName(), mApp.getNextStoppedService().getComponent()
                .getClassName());
        assertNull(AlarmsTest.scheduled(mAlarmManager));
    }

    @Test
    public void volumeKeysActBySetting() {
        // Expected outcomes from the asserts below: 0 keeps ringing on screen, 1 snoozes (finishes
        // and reschedules), 2 dismisses (finishes, nothing scheduled), 3 silences but leaves the
        // screen open with nothing scheduled. In all four cases the key event is consumed.
        String[] settings = { "0", "1", "2", "3" };
        for (String setting : settings) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putString("volume_button_setting", setting).commit();
            AlarmAlert alert = ring();
            assertTrue(alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                    KeyEvent.KEYCODE_VOLUME_DOWN)));
            assertEquals(setting, setting.equals("1") || setting.equals("2"),
                    alert.isFinishing());
            assertEquals(setting, setting.equals("0"), playing());
            assertEquals(setting, setting.equals("1"), AlarmsTest.scheduled(mAlarmManager) != null);
            // Clears alarm 3's snooze so that the one scheduled under setting 1 cannot pass the
            // scheduled check of the later settings.
            Alarms.disableSnoozeAlert(mContext, 3);
        }
    }

    @Test
    public void killAndNotifyBroadcastsDismissOrSnooze() {
        // Taken before ringing so that both kill broadcasts carry alarm 3's bytes as the receiver
        // would send them.
        byte[] raw = Alarm.marshall(Alarms.getAlarm(mContext.getContentResolver(), 3));
        AlarmAlert alert = ring();
        mContext.sendBroadcast(new Intent("alarm_killed").putExtra("alarm_killed_type", 2)
                .putExtra("intent.extra.alarm_raw", raw));
        ShadowLooper.idleMainLooper();
        // Type 2 auto-snoozes: the screen stays, counting down.
        assertFalse(alert.isFinishing());
        assertFalse(playing());
        // No snooze_duration is set in this test, so the prompt uses the 5-minute default, and the
        // snooze button stops taking taps during the countdown.
        assertEquals("Snoozing, rings again in 5 minutes",
                ((TextView) alert.findViewById(R.id.snoozePrompt)).getText().toString());
        assertFalse(alert.findViewById(R.id.snooze).isClickable());
        assertEquals(3, AlarmsTest.scheduled(mAlarmManager).id);

        mContext.sendBroadcast(new Intent("alarm_killed").putExtra("alarm_killed_type", 1)
                .putExtra("intent.extra.alarm_raw", raw));
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isFinishing());

        // Each ring() builds a fresh screen; the earlier ones are not destroyed, so every later
        // broadcast can reach them too.
        AlarmAlert other = ring();
        mContext.sendBroadcast(new Intent("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION")
                .putExtra("alarm_notify_action", true));
        ShadowLooper.idleMainLooper();
        assertTrue(other.isFinishing());
        assertEquals("Snoozing for 5 minutes", ShadowToast.getTextOfLatestToast());

        AlarmAlert third = ring();
        mContext.sendBroadcast(new Intent("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION")
                .putExtra("alarm_notify_action", false));
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
        assertNull(AlarmsTest.scheduled(mAlarmManager));
    }

    @Test
    public void aClosedScreenStopsCountingDownTheSnooze() {
        ActivityController<? extends AlarmAlertBase> controller = ring(mContext, 3,
                System.currentTimeMillis());
        mContext.sendBroadcast(new Intent("alarm_killed").putExtra("alarm_killed_type", 2)
                .putExtra("intent.extra.alarm_raw", Alarm.marshall(controller.get().mAlarm)));
        ShadowLooper.idleMainLooper();
        TextView prompt = (TextView) controller.get().findViewById(R.id.snoozePrompt);
        // Destroying the screen must end its countdown; the prompt is blanked afterwards so that
        // any later update from the countdown would show up.
        controller.pause().stop().destroy();
        prompt.setText("");
        // A full minute of looper time is enough for a countdown update to have fired if one were
        // still pending.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.MINUTES);
        assertEquals("", prompt.getText().toString());
    }

    @Test
    public void anAlertOpenedWithoutItsAlarmClosesQuietly() {
        // Setting 1 makes the volume key request a snooze, and the screen built below was given no
        // intent, so it has no alarm to snooze.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putString("volume_button_setting", "1").commit();
        // The key, the snooze broadcast and destruction must all run without an alarm, and none of
        // them may schedule anything.
        ActivityController<AlarmAlert> controller = Robolectric.buildActivity(AlarmAlert.class)
                .setup();
        assertTrue(controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_VOLUME_DOWN)));
        mContext.sendBroadcast(new Intent("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION")
                .putExtra("alarm_notify_action", true));
        ShadowLooper.idleMainLooper();
        controller.pause().stop().destroy();
        assertNull(AlarmsTest.scheduled(mAlarmManager));
    }

    @Test
    public void onTheTabletopASnoozeStaysUntilLifted() {
        AlarmAlert alert = ring();
        Intent tabletop = new Intent("com.motorola.hardware.TABLETOP_MODE_CHANGED");
        mContext.sendBroadcast(tabletop.putExtra("state", true));
        ShadowLooper.idleMainLooper();
        // While the state is true the snooze keeps the screen open with the countdown prompt;
        // clearing the state closes it and shows the usual snooze toast.
        alert.findViewById(R.id.snooze).performClick();
        assertFalse(alert.isFinishing());
        assertEquals("Snoozing, rings again in 5 minutes",
                ((TextView) alert.findViewById(R.id.snoozePrompt)).getText().toString());

        mContext.sendBroadcast(tabletop.putExtra("state", false));
        ShadowLooper.idleMainLooper();
        assertTrue(alert.isFinishing());
        assertEquals("Snoozing for 5 minutes", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingTheScreenSnoozes() {
        ActivityController<? extends AlarmAlertBase> controller = ring(mContext, 3,
                System.currentTimeMillis());
        // Pausing and stopping the screen alone stops the sound and schedules a snooze of alarm 3.
        controller.pause().stop();
        assertFalse(playing());
        assertEquals(3, AlarmsTest.scheduled(mAlarmManager).id);
    }

    @Test
    public void newAlarmWhileShownTakesTheScreen() {
        ActivityController<? extends AlarmAlertBase> controller = ring(mContext, 3,
                System.currentTimeMillis());
        // Alarm 2 gets a label so the test can tell which alarm the screen shows.
        AlarmsTest.update(mContext, 2, "message", "Bus");
        Alarm bus = Alarms.getAlarm(mContext.getContentResolver(), 2);
        // The new alarm arrives as a parcelable under "intent.extra.alarm" rather than as
        // marshalled bytes; the same screen switches to it and keeps playing.
        controller.newIntent(new Intent(mContext, AlarmAlert.class)
                .putExtra("intent.extra.alarm", bus));
        assertEquals("Bus", ((TextView) controller.get().findViewById(R.id.alarmAlertName))
                .getText());
        assertTrue(playing());
    }
}
