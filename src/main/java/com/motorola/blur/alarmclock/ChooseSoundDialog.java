/*
 * Builds matching lists of titles and Uris for the requested sound type; the ringtone list starts
 * with a silent item whose Uri is null. Tapping an item stores it in mChosen and previews it. OK
 * passes mChosen and the type to the listener, and any dismissal stops the preview. mChosen starts
 * as the alert given to the constructor, so pressing OK without tapping reports that alert
 * unchanged.
 */
package com.motorola.blur.alarmclock;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Lists the alarm ringtones (with a silent choice), the music or the videos on the device,
 * previews the one chosen and reports its Uri and sound type on OK.
 */
public class ChooseSoundDialog {

    public interface OnSoundSelectedListener {
        void onSelectedChanged(Uri uri, int soundType);
    }

    /**
     * The same SetAlarm column indexes read both this cursor and the RingtoneManager cursor, so
     * this order has to line up with theirs.
     */
    private static final String[] MEDIA_COLUMNS = new String[] {
        MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE
    };

    private final Context mContext;
    private final Uri mAlert;
    private OnSoundSelectedListener mListener;
    private MediaPlayer mMediaPlayer;
    private Uri mChosen;

    public ChooseSoundDialog(Context context, Uri alert) {
        mContext = context;
        mAlert = alert;
    }

    public void setOnSoundSelectedListener(OnSoundSelectedListener listener) {
        mListener = listener;
    }

    public void showDialog(final int soundType) {
        final ArrayList<String> titles = new ArrayList<String>();
        final ArrayList<Uri> uris = new ArrayList<Uri>();
        Cursor c;
        Uri base = null;
        if (soundType == SetAlarm.DIALOG_RINGTONE) {
            titles.add(mContext.getString(R.string.ringtong_silent));
            // A null Uri for the silent item lets indexOf(null) check it when the current alert is
            // null.
            uris.add(null);
            RingtoneManager rm = new RingtoneManager(mContext);
            rm.setType(RingtoneManager.TYPE_ALARM);
            c = rm.getCursor();
        } else {
            base = soundType == SetAlarm.DIALOG_MUSIC
                    ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            c = mContext.getContentResolver().query(base, MEDIA_COLUMNS, null, null,
                    MediaStore.MediaColumns.TITLE);
        }
        if (c != null) {
            while (c.moveToNext()) {
                titles.add(c.getString(SetAlarm.TITLE_COLUMN_INDEX));
                // For ringtones base is null, so each row's Uri is built from its own URI column
                // plus its id; for music and video it is the fixed media Uri plus _id.
                uris.add(ContentUris.withAppendedId(base != null ? base
                        : Uri.parse(c.getString(SetAlarm.URI_COLUMN_INDEX)),
                        c.getLong(SetAlarm.ID_COLUMN_INDEX)));
            }
            c.close();
        }
        mChosen = mAlert;
        new AlertDialog.Builder(mContext).setTitle(SetAlarm.SOUND_PREFERENCES[soundType])
                .setSingleChoiceItems(titles.toArray(new String[titles.size()]),
                        uris.indexOf(mAlert), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the titles array, and that array was built in the same
                        // order as uris.
                        mChosen = uris.get(which);
                        preview(mChosen);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            mListener.onSelectedChanged(mChosen, soundType);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // This only stops playback; the player is released by the next preview or
                        // by an explicit stopMedia call.
                        stopAlarmSound();
                    }
                }).show();
    }

    private void preview(Uri uri) {
        // Releases the previous preview first; the silent item just stays quiet.
        stopMedia();
        if (uri == null) {
            return;
        }
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(mContext, uri);
            // The preview plays once on the alarm stream, without looping.
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.e("Cannot preview " + uri, e);
        }
    }

    public void stopAlarmSound() {
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
    }

    public void stopMedia() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
