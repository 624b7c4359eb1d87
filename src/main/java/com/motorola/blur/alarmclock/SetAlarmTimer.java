/*
 * Edits the sound, vibrate and backup settings of the single timer alarm row whose id is
 * AlarmTimer.TIMER_DEFAULT_URI_ID. init loads that row and wires the preferences. Sound picks made
 * through the SoundPreference and ChooseSoundDialog callbacks change mAlarm in memory. onPause
 * writes the fields back with a direct content-resolver update, so leaving the screen is what
 * saves it. Sound handling follows SetAlarm and reuses its constants and SOUND_PREFERENCES labels.
 */
package com.motorola.blur.alarmclock;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.widget.Toast;

public class SetAlarmTimer extends AbstractSetAlarm
        implements SoundPreference.OnSoundChangedListener,
        ChooseSoundDialog.OnSoundSelectedListener {

    private CheckBoxPreference mVibratePref;
    private Alarm mAlarm;
    private SoundPreference mSoundPref;
    private String mSoundType;
    private ChooseSoundDialog mSoundDlg;
    private CheckBoxPreference mBackupPref;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        addPreferencesFromResource(R.xml.alarm_timer_prefs);

        mSoundPref = (SoundPreference) findPreference("timer_setting_sound");
        mVibratePref = (CheckBoxPreference) findPreference("timer_setting_vibrate");
        mBackupPref = (CheckBoxPreference) findPreference("timer_setting_backupalarm");

        // init needs the three preferences looked up just above.
        init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mSoundDlg != null) {
            mSoundDlg.stopAlarmSound();
        }
        // mAlarm is null when init failed, and then nothing is written.
        if (mAlarm != null) {
            // Saving on every pause keeps the row current even when the user leaves without any
            // explicit action.
            updateDatabase();
        }
    }

    private void init() {
        ContentResolver resolver = getContentResolver();

        mAlarm = Alarms.getAlarm(resolver, AlarmTimer.TIMER_DEFAULT_URI_ID); // get the default alarm entry

        if (mAlarm == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.dberror),
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Unlike SetAlarm, the chooser is created eagerly here, with the alert loaded from the
        // row.
        mSoundDlg = new ChooseSoundDialog(this, mAlarm.alert);
        mSoundPref.setOnSoundChangedListener(this);
        mSoundDlg.setOnSoundSelectedListener(this);
        mVibratePref.setChecked(mAlarm.vibrate);
        mBackupPref.setChecked(mAlarm.backup);
        updateSound();
        // Vibrate-only keeps the vibrate checkbox locked until a sound is picked in
        // onSelectedChanged.
        if (mAlarm.sound == SetAlarm.VIBRATE_ONLY) {
            mVibratePref.setEnabled(false);
        }
    }

    @Override
    public void onSelectedChanged(Uri uri, int soundType) {
         // A null URI marks the timer as silent. updateSound then shows the silent label instead
         // of a title.
         mAlarm.alert = uri;
        if (uri != null) {
            mAlarm.silent = false;
         } else {
             mAlarm.silent = true;
         }
        // Any pick from the chooser unlocks the vibrate checkbox again.
        mVibratePref.setEnabled(true);
        mAlarm.sound = soundType;
        updateSound();
    }

    private void updateSound() {

        // mAlarm.sound indexes SetAlarm.SOUND_PREFERENCES directly, so it must be between 0 and 3.
        mSoundType = this.getString(SetAlarm.SOUND_PREFERENCES[mAlarm.sound]);
        mSoundPref.setSound(mSoundType);
        String soundTypeMsg = mSoundType;
        if (mAlarm.sound != SetAlarm.VIBRATE_ONLY) {
            if (mAlarm.silent) {
                soundTypeMsg = soundTypeMsg + ": "
                        + getString(R.string.ringtong_silent);
            } else {
                // A missing or empty alert falls back to the default alarm sound and the ringtone
                // type. updateDatabase stores this on the next pause.
                if (mAlarm.alert == null || mAlarm.alert.toString().length() == 0) {
                    mAlarm.sound =SetAlarm.DIALOG_RINGTONE;
                    mAlarm.alert = RingtoneManager
                            .getDefaultUri(RingtoneManager.TYPE_ALARM);
                    mSoundType = this.getString(SetAlarm.SOUND_PREFERENCES[mAlarm.sound]);
                    mSoundPref.setSound(mSoundType);
                    soundTypeMsg = mSoundType;
                }
                soundTypeMsg = soundTypeMsg + ": "
                        + Alarms.getMediaTitle(mAlarm.alert, this);
            }
        }
        mSoundPref.setSummary(soundTypeMsg);

    }

    /* (non-Javadoc)
     * @see com.motorola.blur.alarmclock.SoundPreference.OnSoundChangedListener#onSoundChanged(java.lang.String, int)
     */
    @Override
    public void onSoundChanged(String type, int soundIndex) {
        // External storage is checked only for the music and video cases below.
        String sdStatus = Environment.getExternalStorageState();
        if (mSoundDlg == null) {
            mSoundDlg = new ChooseSoundDialog(this, mAlarm.alert);
            mSoundDlg.setOnSoundSelectedListener(this);
        }
        switch (soundIndex) {
        case SetAlarm.DIALOG_RINGTONE:
            mSoundDlg.showDialog(soundIndex);
            break;
        case SetAlarm.DIALOG_MUSIC:
        case SetAlarm.DIALOG_VIDEO:
            // A read-only mount is enough. Otherwise only a toast is shown.
            if (sdStatus.equals(Environment.MEDIA_MOUNTED)
                    || sdStatus.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
                mSoundDlg.showDialog(soundIndex);
            } else {
                Toast.makeText(
                        this,
                        getResources()
                                .getString(R.string.error_no_sd_card),
                        Toast.LENGTH_LONG).show();
            }
            break;
        //when change to vibrate, set vibrate checkbox checked and disabled
        // when change from vibrate to other sound types, restore the checked
        // status and restore the enable status
        case SetAlarm.VIBRATE_ONLY:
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
    public void onDestroy() {
        super.onDestroy();
        if (mSoundDlg != null) {
            // Releases the chooser's media, in addition to the preview stop done in onPause.
            mSoundDlg.stopMedia();
        }
    }

    private void updateDatabase() {
        mAlarm.vibrate = mVibratePref.isChecked();
        // The timer never uses increasing volume, so it is forced off on every save.
        mAlarm.volumeInc = false;
        mAlarm.backup = mBackupPref.isChecked();

        // A silent timer is stored with the silent marker string as its alert URI.
        if (mAlarm.silent) {
            mAlarm.alert = Uri.parse(getString(R.string.ringtong_silent));
        }
        // Only five columns are written here; the 11 is just the initial capacity.
        ContentValues values = new ContentValues(11);
        ContentResolver resolver = getContentResolver();
        values.put("vibrate", mAlarm.vibrate);
        values.put("increasing", mAlarm.volumeInc);
        values.put("backup", mAlarm.backup);
        values.put("sound", mAlarm.sound);
        values.put("alert", mAlarm.alert.toString());
        // Targets the timer row by appending its id to the alarms content URI, with no selection.
        resolver.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                AlarmTimer.TIMER_DEFAULT_URI_ID),
                values, null, null);
   }


}
