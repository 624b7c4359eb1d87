/*
 * Edits one alarm record, chosen by the "alarm_id" intent extra, by binding its fields to the
 * preferences from R.xml.alarm_prefs. onCreate runs init, which loads the alarm and wires the
 * preferences; if loading fails the activity finishes and no layout is built. Edits stay in the
 * preferences and in mAlarm until Done calls saveAlarm, while Revert just finishes. A sound choice
 * goes from SoundPreference to onSoundChanged, which opens a ChooseSoundDialog, and comes back
 * through onSelectedChanged, which stores the URI and type on mAlarm and refreshes the summary via
 * updateSound. Static helpers format and show the "alarm set" toast from the time left until the
 * alarm fires.
 */
package com.motorola.blur.alarmclock;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.motorola.android.widget.ActionBar;

import java.util.Calendar;

public class SetAlarm extends AbstractSetAlarm implements TimePickerDialog.OnTimeSetListener,
        SoundPreference.OnSoundChangedListener, ChooseSoundDialog.OnSoundSelectedListener {

    public static final int ID_COLUMN_INDEX = 0;
    public static final int TITLE_COLUMN_INDEX = 1;
    public static final int URI_COLUMN_INDEX = 2;
    /**
     * Sound type codes, also used directly as indices into SOUND_PREFERENCES, so the values 0 to 3
     * must keep matching that array's order.
     */
    public static final int DIALOG_RINGTONE = 0;
    public static final int DIALOG_MUSIC = 1;
    public static final int DIALOG_VIDEO = 2;
    public static final int VIBRATE_ONLY = 3;

    // if support video and ringtone, change this one for index
    static final int[] SOUND_PREFERENCES = {
            R.string.sound_ringtones, R.string.sound_music, R.string.sound_video,
            R.string.sound_vibrate_only
        };

    private Alarm mAlarm;
    private CheckBoxPreference mVolumePref;
    private CheckBoxPreference mVibratePref;
    private CheckBoxPreference mAlarmOnPref;
    private EditTextPreference mLabel;
    private Preference mTimePref;
    private RepeatPreference mRepeatPref;
    private ChooseSoundDialog mSoundDlg;
    private SoundPreference mSoundPref;
    private String mTempSound; //It is only for displaying instead of alert url when change system ringtone path.

    private MenuItem mDeleteAlarmItem;
    private MenuItem mTestAlarmItem;

    /**
     * Localized labels for the four sound types, filled in init in SOUND_PREFERENCES order.
     */
    private String [] mSoundPreferences = new String[4];

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The preferences must be inflated before init looks them up with findPreference.
        addPreferencesFromResource(R.xml.alarm_prefs);

        // init returns false only after it has already called finish because the alarm could not
        // be loaded, and then the layout is never built.
        if (init()) {
            // updateTime reads mRepeatPref, so it can only run after init has looked the
            // preference up.
            updateTime();
            updateSound();
            getListView().setItemsCanFocus(true);

            // The list is detached from its parent so it can be placed in a vertical layout
            // above the action bar. A view with a parent cannot be added to another one.
            ListView prefListView = getListView();
            ViewGroup parent = (ViewGroup) prefListView.getParent();
            parent.removeView(prefListView);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            final LinearLayout.LayoutParams prefListLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 lets the list take all the space left over by the action bar that is
            // inflated below it.
            prefListLp.weight = 1;
            linearLayout.addView(prefListView, prefListLp);

            LayoutInflater inflater = LayoutInflater.from(this);
            // With attachToRoot set to true, the action bar layout is added into linearLayout
            // after the list, and the returned view is linearLayout itself.
            View allViews = inflater.inflate(R.layout.save_cancel_alarm, linearLayout, true);
            ActionBar actionBar = (ActionBar) allViews.findViewById(R.id.abwidget);
            Button buttonSave = new Button(this);
            buttonSave.setText(getString(R.string.done));
            buttonSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Done writes the edits before closing. Revert below only closes, so the
                    // stored alarm keeps its old values.
                    saveAlarm();
                    finish();
                }
            });
            Button buttonCancel = new Button(this);
            buttonCancel.setText(getString(R.string.revert));
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
            actionBar.addButton(buttonSave);
            actionBar.addButton(buttonCancel);
            setContentView(linearLayout);
        }

    }

    protected void onPause() {
        // Stops any preview the sound chooser may still be playing when the activity leaves the
        // foreground.
        if (mSoundDlg != null) {
            mSoundDlg.stopAlarmSound();
        }
        super.onPause();
    }

    public boolean onPreferenceTreeClick(PreferenceScreen parent, Preference preference) {
        if (preference.equals(mTimePref)) {
            // The picker is seeded with the alarm's current hour and minute and uses 12- or
            // 24-hour mode per the system setting. The result comes back in onTimeSet.
            new TimePickerDialog(this, this, mAlarm.hour, mAlarm.minutes,
                    DateFormat.is24HourFormat(this)).show();
        }
        return super.onPreferenceTreeClick(parent, preference);
    }

    // Callback used by TimePickerDialog
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Picking a time also turns the alarm on, but only in the checkbox. Nothing is stored
        // until saveAlarm.
        mAlarm.hour = hourOfDay;
        mAlarm.minutes = minute;
        mAlarmOnPref.setChecked(true);
        updateTime();
    }

    private boolean init() {
        Intent intent = getIntent();
        // The value is -1 when the extra is absent. A null result from Alarms.getAlarm shows a
        // database error toast and ends the activity.
        int alarmId = intent.getIntExtra("alarm_id", -1);

        mAlarm = Alarms.getAlarm(getContentResolver(), alarmId);

        if (mAlarm == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.dberror), Toast.LENGTH_LONG).show();
            finish();
            return false;
        }

        mSoundPreferences[0] = getString(SOUND_PREFERENCES[0]);
        mSoundPreferences[1] = getString(SOUND_PREFERENCES[1]);
        mSoundPreferences[2] = getString(SOUND_PREFERENCES[2]);
        mSoundPreferences[3] = getString(SOUND_PREFERENCES[3]);

        mLabel = (EditTextPreference) findPreference("label");
        mLabel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference p, Object newValue) {
                // Mirrors the typed label into the summary. Returning true lets the preference
                // keep the new value.
                p.setSummary((String) newValue);
                return true;
            }
        });

        mTimePref = findPreference("time");
        mVibratePref = (CheckBoxPreference) findPreference("vibrate");
        mRepeatPref = (RepeatPreference) findPreference("setRepeat");
        mAlarmOnPref = (CheckBoxPreference) findPreference("enable");
        mVolumePref = (CheckBoxPreference) findPreference("volume");
        mSoundPref = (SoundPreference) findPreference("alarm");
        mSoundPref.setOnSoundChangedListener(this);

        mAlarmOnPref.setChecked(mAlarm.enabled);
        mLabel.setText(mAlarm.label);
        mLabel.setSummary(mAlarm.label);
        mRepeatPref.setDaysOfWeek(mAlarm.daysOfWeek);
        mVibratePref.setChecked(mAlarm.vibrate);
        mVolumePref.setChecked(mAlarm.volumeInc);
        // The sound chooser is created lazily, on the first call to onSoundChanged.
        mSoundDlg = null;

        // Vibrate-only alarms always vibrate, so the checkbox stays locked until another sound is
        // picked in onSelectedChanged.
        if (mAlarm.sound == VIBRATE_ONLY) {
            mVibratePref.setEnabled(false);
        }

        return true;
    }

    private void updateTime() {
        // Reads the repeat days from the preference rather than from mAlarm.
        mTimePref.setSummary(Alarms.formatTime(this, mAlarm.hour, mAlarm.minutes,
                mRepeatPref.getDaysOfWeek()));
    }

    // Save time and daysOfWeek values to the database.
    private void saveAlarm() {
        mAlarm.label = mLabel.getText();
        mAlarm.enabled = mAlarmOnPref.isChecked();
        mAlarm.vibrate = mVibratePref.isChecked();
        mAlarm.daysOfWeek = mRepeatPref.getDaysOfWeek();
        // Saving from this screen always clears the backup flag.
        mAlarm.backup = false;
        mAlarm.volumeInc = mVolumePref.isChecked();

        // A silent alarm is stored with the silent marker string as its alert URI.
        if (mAlarm.silent) {
            mAlarm.alert = Uri.parse(getString(R.string.ringtong_silent));
        }
        Alarms.setAlarm(this, mAlarm);
        if (mAlarm.enabled) {
            popAlarmSetToast(this, mAlarm.hour, mAlarm.minutes, mRepeatPref.getDaysOfWeek());
        }
        // Called after every save, whether the alarm is enabled or not.
        Alarms.disableSnoozeAlert(this, mAlarm.id);
    }

    /**
     * Column-level variant used by setTestAlarm. It passes the values straight to Alarms.setAlarm
     * and shows the toast only when the alarm is enabled and popToast is set.
     */
    private static void saveAlarm(Context context, int id, boolean enabled, int hour, int minute,
            Alarm.DaysOfWeek daysOfWeek, boolean vibrate, String label, String alert,
            boolean volumeIncreasing, int sound, boolean backup, boolean popToast) {
        Alarms.setAlarm(context, id, enabled, hour, minute, daysOfWeek, vibrate, label, alert,
                volumeIncreasing, sound, backup);
        if (enabled && popToast) {
            popAlarmSetToast(context, hour, minute, daysOfWeek);
        }
    }

    static void popAlarmSetToast(Context context, int hour, int minute,
            Alarm.DaysOfWeek daysOfWeek) {
        String toastText = formatToast(context, hour, minute, daysOfWeek);
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    static void popAlarmSetToast(Context context, long timeInMillis) {
        String toastText = formatToast(context, timeInMillis);
        Toast toast = Toast.makeText(context, toastText, Toast.LENGTH_LONG);
        ToastMaster.setToast(toast);
        toast.show();
    }

    /**
     * Splits the time until the next occurrence into days, hours and minutes, then picks a
     * template from R.array.alarm_set using a bitmask: 1 for days, 2 for hours, 4 for minutes. The
     * array therefore needs eight entries. Leftover seconds are dropped by integer division, so 59
     * seconds gives index 0.
     */
    static String formatToast(Context context, int hour, int minute, Alarm.DaysOfWeek daysOfWeek) {
        long alarm = Alarms.calculateAlarm(hour, minute, daysOfWeek).getTimeInMillis();
        long delta = alarm - System.currentTimeMillis();
        // Example: a delta of 93,780,000 ms is 1563 minutes, or 26 hours, so minutes is 3, days is
        // 1 and hours is 2. The index is then 1|2|4 = 7.
        long hours = delta / 1000 / 60 / 60;
        long minutes = delta / 1000 / 60 % 60;
        long days = hours / 24;
        hours = hours % 24;

        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                context.getString(R.string.minutes, Long.toString(minutes));

        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                context.getString(R.string.hours, Long.toString(hours));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);
    }

    /**
     * Same formatting as the overload above, but for an absolute trigger time that the caller has
     * already computed.
     */
    static String formatToast(Context context, long timeInMillis) {
        long delta = timeInMillis - System.currentTimeMillis();
        long hours = delta / 1000 / 60 / 60;
        long minutes = delta / 1000 / 60 % 60;
        long days = hours / 24;
        hours = hours % 24;

        String daySeq = (days == 0) ? "" :
                (days == 1) ? context.getString(R.string.day) :
                context.getString(R.string.days, Long.toString(days));

        String minSeq = (minutes == 0) ? "" :
                (minutes == 1) ? context.getString(R.string.minute) :
                context.getString(R.string.minutes, Long.toString(minutes));

        String hourSeq = (hours == 0) ? "" :
                (hours == 1) ? context.getString(R.string.hour) :
                context.getString(R.string.hours, Long.toString(hours));

        boolean dispDays = days > 0;
        boolean dispHour = hours > 0;
        boolean dispMinute = minutes > 0;

        int index = (dispDays ? 1 : 0) |
                (dispHour ? 2 : 0) |
                (dispMinute ? 4 : 0);

        String[] formats = context.getResources().getStringArray(R.array.alarm_set);
        return String.format(formats[index], daySeq, hourSeq, minSeq);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 0. onOptionsItemSelected matches this item by reference.
        mDeleteAlarmItem = menu.add(0, 0, 0, R.string.delete_alarm);
        mDeleteAlarmItem.setIcon(android.R.drawable.ic_menu_delete);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.equals(mDeleteAlarmItem)) {
            // Deletes at once with no confirmation and closes the editor.
            Alarms.deleteAlarm(this, mAlarm.id);
            finish();
            return true;
        }
        return false;
    }

    /**
     * Saves the alarm set one minute from now, with vibration forced on and the on-screen enabled
     * state, label, days and sound text. It then reloads mAlarm from the database so later saves
     * start from the stored row.
     */
    void setTestAlarm() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis());
        int nowHour = c.get(Calendar.HOUR_OF_DAY);
        int nowMinute = c.get(Calendar.MINUTE);
        // Example: 10:59 becomes 11:00, and 23:59 wraps to 0:00. The hour advances only when the
        // minute wraps to 0.
        nowMinute = (nowMinute + 1) % 60;
        nowHour = (nowHour + ((nowMinute == 0) ? 1 : 0)) % 24;
        saveAlarm(this, mAlarm.id, mAlarmOnPref.isChecked(), nowHour, nowMinute,
                mRepeatPref.getDaysOfWeek(), true, mLabel.getText(),
                mSoundPref.getSoundText(), mAlarm.volumeInc, mAlarm.sound, false, true);
        mAlarm = Alarms.getAlarm(getContentResolver(), mAlarm.id); // get the newest alarm
    }

    private void updateSound() {

            // mAlarm.sound indexes SOUND_PREFERENCES directly, so it must be between 0 and 3.
            mTempSound = this.getString(SOUND_PREFERENCES[mAlarm.sound]);
            mSoundPref.setSound(mTempSound);
            String soundTypeMsg = mTempSound;
            if (mAlarm.sound != VIBRATE_ONLY) {
                if (mAlarm.silent) {
                    soundTypeMsg = soundTypeMsg + ": "
                            + getString(R.string.ringtong_silent);
                } else {
                    // A missing or empty alert falls back to the system default alarm sound and
                    // switches the type to ringtone. This changes mAlarm in memory, and saveAlarm
                    // later stores it.
                    if (mAlarm.alert == null || mAlarm.alert.toString().length() == 0) {
                        mAlarm.sound = DIALOG_RINGTONE;
                        mAlarm.alert = RingtoneManager
                                .getDefaultUri(RingtoneManager.TYPE_ALARM);
                        mTempSound = this.getString(SOUND_PREFERENCES[mAlarm.sound]);
                        mSoundPref.setSound(mTempSound);
                        soundTypeMsg = mTempSound;
                    }
                    // The summary reads as the type label, a colon, and the media title.
                    soundTypeMsg = soundTypeMsg + ": "
                            + Alarms.getMediaTitle(mAlarm.alert, this);
                }
            }
            mSoundPref.setSummary(soundTypeMsg);

    }

    @Override
    public void onSoundChanged(String type, int soundIndex) {
        String sdStatus = Environment.getExternalStorageState();
        // The chooser is built once, with the alert that is current at that moment, and reused for
        // later picks.
        if (mSoundDlg == null) {
            mSoundDlg = new ChooseSoundDialog(this, mAlarm.alert);
            mSoundDlg.setOnSoundSelectedListener(this);
        }
        switch (soundIndex) {
            case DIALOG_RINGTONE:
                mSoundDlg.showDialog(soundIndex);
                break;
            case DIALOG_MUSIC:
            case DIALOG_VIDEO:
                // Music and video need external storage, and a read-only mount is enough.
                // Otherwise only a toast is shown and the sound is left unchanged.
                if (sdStatus.equals(Environment.MEDIA_MOUNTED) ||
                        sdStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                    mSoundDlg.showDialog(soundIndex);
                } else {
                    Toast.makeText(this, getResources()
                            .getString(R.string.error_no_sd_card), Toast.LENGTH_LONG).show();
                }
                break;
             //when change to vibrate, set vibrate checkbox checked and disabled
             // when change from vibrate to other sound types, restore the checked status
             // and restore the enable status
             case VIBRATE_ONLY:
                // Vibrate-only takes effect at once, without opening a dialog.
                mAlarm.sound = soundIndex;
                mVibratePref.setChecked(true);
                mVibratePref.setEnabled(false);
                updateSound();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSelectedChanged(Uri uri, int soundType) {
        // A null URI from the chooser means silent. The alert stays null, and updateSound shows
        // the silent label.
        mAlarm.alert = uri;
        if(uri != null) {
            mAlarm.silent = false;
        }
        else {
            mAlarm.silent = true;
        }

        // Any pick from the chooser unlocks the vibrate checkbox that vibrate-only locked, but
        // leaves its checked state as it is.
        mVibratePref.setEnabled(true);
        mAlarm.sound = soundType;
        updateSound();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mSoundDlg != null) {
            // Releases the chooser's media, in addition to the preview stop done in onPause.
            mSoundDlg.stopMedia();
        }
    }

}
