/*
 * Tests of the SetAlarm editor, driven through its preference list and the dialogs it opens. They
 * cover saving edits with the confirmation toast, revert and delete, an unknown id, and choosing a
 * sound source. Before each test the Media provider is registered under the MediaStore authority,
 * so every media query made by the sound pickers gets one fixed row. The edit, tap and ok helpers
 * open the screen, click a preference row and confirm the latest dialog, in that order.
 */
package com.motorola.blur.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SetAlarmTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    /** The device's media: one sound, "Bells", whatever is asked. */
    public static class Media extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                row[i] = projection[i].equals("_id") ? (Object) 7
                        : projection[i].startsWith("\"") ? projection[i].replace("\"", "")
                        : "Bells";
            }
            c.addRow(row);
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String where, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String where, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        // Each test registers the provider again, so media lookups never reach a real store.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private SetAlarm edit(int id) {
        // Runs the editor through resume for the row named by the alarm_id extra.
        return Robolectric.buildActivity(SetAlarm.class,
                new Intent(mContext, SetAlarm.class).putExtra("alarm_id", id)).setup().get();
    }

    /** Taps the preference's row in the screen's list. */
    private static void tap(SetAlarm screen, String key) {
        ListView list = screen.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Preferences are matched by identity with the instance the screen returns. A key with
            // no row fails with that key as the message.
            if (adapter.getItem(i) == screen.findPreference(key)) {
                list.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError(key);
    }

    private static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Idling lets the work posted by the dialog click run before the test asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void doneSavesTheEditsWithTheAlarmSetToast() {
        SetAlarm screen = edit(3);
        Calendar at = Calendar.getInstance();
        // The alarm fires at the start of the chosen minute, which is between 2 h and 2 h 1 min
        // from now. The extra minute keeps it from dropping under two hours, so the toast says "2
        // hours".
        at.add(Calendar.HOUR_OF_DAY, 2);
        at.add(Calendar.MINUTE, 1);
        tap(screen, "time");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditTextPreference) screen.findPreference("label")).setText("Gym");
        ((CheckBoxPreference) screen.findPreference("vibrate")).setChecked(false);
        tap(screen, "setRepeat");
        ListView days = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int day = 0; day < 7; day++) {
            // Clicking all seven day rows sets every bit, which is stored as 0x7f and shown as
            // "Every day".
            days.performItemClick(days.getAdapter().getView(day, null, days), day, day);
        }
        ok();
        assertEquals("Every day", screen.findPreference("setRepeat").getSummary());
        tap(screen, "alarm");
        // The first dialog picks the sound type, and the second lists sounds with "Silent" first.
        // Item 1 is the provider's Bells row, so the stored alert ends in id 7 and silent is
        // false.
        latestDialog().clickOnItem(SetAlarm.DIALOG_RINGTONE);
        assertEquals("Silent", latestDialog().getItems()[0]);
        latestDialog().clickOnItem(1);
        ok();
        // Bar button 0 saves, finishes the screen and shows the toast.
        AlarmTimerTest.barButton(screen, 0).performClick();

        assertTrue(screen.isFinishing());
        Alarm saved = Alarms.getAlarm(mContext.getContentResolver(), 3);
        assertTrue(saved.enabled);
        assertEquals(at.get(Calendar.HOUR_OF_DAY), saved.hour);
        assertEquals(at.get(Calendar.MINUTE), saved.minutes);
        assertEquals("Gym", saved.label);
        assertFalse(saved.vibrate);
        assertEquals(0x7f, saved.daysOfWeek.getCoded());
        assertFalse(saved.silent);
        assertEquals("content://media/internal/audio/media/7", saved.alert.toString());
        assertEquals("Ringtones: Bells", screen.findPreference("alarm").getSummary());
        assertEquals("Alarm set for 2 hours from now.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void revertSavesNothingAndDeleteRemoves() {
        SetAlarm screen = edit(2);
        ((EditTextPreference) screen.findPreference("label")).setText("Gym");
        // Revert (bar button 1) finishes without writing, so the label stays null.
        AlarmTimerTest.barButton(screen, 1).performClick();
        assertTrue(screen.isFinishing());
        assertNull(Alarms.getAlarm(mContext.getContentResolver(), 2).label);

        screen = edit(2);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // The first menu item deletes the row, after which getAlarm returns null.
        screen.onOptionsItemSelected(menu.getItem(0));
        assertTrue(screen.isFinishing());
        assertNull(Alarms.getAlarm(mContext.getContentResolver(), 2));
    }

    @Test
    public void unknownAlarmShowsTheDatabaseError() {
        // Row 42 does not exist, so the screen finishes at once with the load-error toast.
        SetAlarm screen = edit(42);
        assertTrue(screen.isFinishing());
        assertEquals("Could not load the alarm", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void soundTypesNeedStorageOrLockVibrate() {
        SetAlarm screen = edit(1);
        // With storage removed, choosing music shows a toast and no list. Once storage is mounted,
        // the list opens and gives "Music: Bells".
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        tap(screen, "alarm");
        latestDialog().clickOnItem(SetAlarm.DIALOG_MUSIC);
        assertEquals("No SD card is mounted", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        tap(screen, "alarm");
        latestDialog().clickOnItem(SetAlarm.DIALOG_MUSIC);
        latestDialog().clickOnItem(0);
        ok();
        assertEquals("Music: Bells", screen.findPreference("alarm").getSummary());

        tap(screen, "alarm");
        // SetAlarm's VIBRATE_ONLY and DIALOG_* values are both the type dialog's item positions
        // and the values stored as the row's sound.
        latestDialog().clickOnItem(SetAlarm.VIBRATE_ONLY);
        CheckBoxPreference vibrate = (CheckBoxPreference) screen.findPreference("vibrate");
        assertTrue(vibrate.isChecked());
        assertFalse(vibrate.isEnabled());
        assertEquals("Vibrate only", screen.findPreference("alarm").getSummary());

        tap(screen, "alarm");
        latestDialog().clickOnItem(SetAlarm.DIALOG_RINGTONE);
        // Choosing "Silent" re-enables the vibrate box. The save stores silent as true, with the
        // ringtone type still as the sound.
        latestDialog().clickOnItem(0);
        ok();
        assertTrue(vibrate.isEnabled());
        AlarmTimerTest.barButton(screen, 0).performClick();
        Alarm saved = Alarms.getAlarm(mContext.getContentResolver(), 1);
        assertTrue(saved.silent);
        assertEquals(SetAlarm.DIALOG_RINGTONE, saved.sound);
    }
}
