/*
 * A Preference that, when tapped, opens a single-choice dialog of the strings behind the resource
 * ids in SetAlarm.SOUND_PREFERENCES. It pre-checks the entry whose text equals the value last
 * given to setSound. It hands the picked label and its index to the registered listener. A pick
 * does not update mSound itself, so the dialog shows the new choice next time only if the listener
 * calls setSound.
 */
package com.motorola.blur.alarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Offers the sound types of SetAlarm.SOUND_PREFERENCES and reports the chosen one.
 */
public class SoundPreference extends Preference {

    /**
     * The callback receives the label as shown in the dialog and its position in
     * SetAlarm.SOUND_PREFERENCES, which is also its position in the dialog list.
     */
    public interface OnSoundChangedListener {
        void onSoundChanged(String type, int soundIndex);
    }

    private OnSoundChangedListener mListener;
    /**
     * Display text compared by equals against each resolved label; null or a text matching no
     * label leaves the dialog with nothing checked.
     */
    private String mSound;

    public SoundPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSoundChangedListener(OnSoundChangedListener listener) {
        mListener = listener;
    }

    public void setSound(String sound) {
        mSound = sound;
    }

    public String getSoundText() {
        return mSound;
    }

    @Override
    protected void onClick() {
        final String[] types = new String[SetAlarm.SOUND_PREFERENCES.length];
        // -1 tells setSingleChoiceItems to check nothing; if several labels equal mSound, the last
        // one wins because the loop keeps overwriting.
        int checked = -1;
        for (int i = 0; i < types.length; i++) {
            types[i] = getContext().getString(SetAlarm.SOUND_PREFERENCES[i]);
            if (types[i].equals(mSound)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(getContext()).setTitle(getTitle())
                .setSingleChoiceItems(types, checked, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes on every pick; with no listener set the choice is
                        // simply dropped.
                        dialog.dismiss();
                        if (mListener != null) {
                            mListener.onSoundChanged(types[which], which);
                        }
                    }
                }).show();
    }
}
