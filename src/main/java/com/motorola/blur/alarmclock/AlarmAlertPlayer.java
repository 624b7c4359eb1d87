/*
 * Sounds a ringing alarm and undoes it. play first calls stop, so a repeated play never leaves an
 * earlier MediaPlayer or vibration running. It then loops the alert on the alarm stream, falls
 * back to the default alarm Uri when the alert fails, and starts the volume raiser on the handler
 * when the volume should increase. stop cancels the raiser, releases the player and cancels
 * vibration; it is the only place the player is released.
 */
package com.motorola.blur.alarmclock;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;

/**
 * Plays a ringing alarm by its sound type: ringtone and music in a loop on the alarm stream,
 * video into the alert's surface, vibrate only with no sound.
 */
class AlarmAlertPlayer {

    /**
     * With repeat index 0 the vibrator waits 500 ms, vibrates 500 ms and repeats until cancel.
     */
    private static final long[] sVibratePattern = new long[] { 500, 500 };

    private static final float VOLUME_STEP = 0.1f;
    private static final long VOLUME_STEP_DELAY = 2000;

    private final Context mContext;
    private final Vibrator mVibrator;
    private final Handler mHandler = new Handler();
    private MediaPlayer mMediaPlayer;
    private boolean mPlaying = false;
    private float mVolume;

    /**
     * Each run adds 0.1, caps the volume at 1 and reposts itself every 2 s, so the volume climbs
     * 0.1, 0.2 and so on in steps two seconds apart until it reaches full.
     */
    private final Runnable mVolumeRaiser = new Runnable() {
        public void run() {
            mVolume = Math.min(1f, mVolume + VOLUME_STEP);
            mMediaPlayer.setVolume(mVolume, mVolume);
            if (mVolume < 1f) {
                mHandler.postDelayed(this, VOLUME_STEP_DELAY);
            }
        }
    };

    AlarmAlertPlayer(Context context) {
        mContext = context;
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    void play(Alarm alarm, SurfaceHolder holder) {
        stop();
        mPlaying = true;
        // Vibrate-only and silent alarms never create a MediaPlayer.
        if (alarm.sound != SetAlarm.VIBRATE_ONLY && !alarm.silent) {
            mMediaPlayer = new MediaPlayer();
            if (alarm.sound == SetAlarm.DIALOG_VIDEO && holder != null) {
                mMediaPlayer.setDisplay(holder);
            }
            try {
                start(alarm.alert);
            } catch (Exception e) {
                Log.e("Cannot play " + alarm.alert + ", playing the default alarm", e);
                try {
                    // reset puts the player back in its idle state so setDataSource can be called
                    // again after a failure partway through start.
                    mMediaPlayer.reset();
                    start(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM));
                } catch (Exception ex) {
                    Log.e("Cannot play the default alarm", ex);
                }
            }
            if (alarm.volumeInc) {
                // Starts from 0; the direct run applies the first step, 0.1, at once.
                mVolume = 0f;
                mVolumeRaiser.run();
            }
        }
        // Vibration is independent of sound, so a sound alarm with vibrate set does both.
        if (alarm.vibrate || alarm.sound == SetAlarm.VIBRATE_ONLY) {
            mVibrator.vibrate(sVibratePattern, 0);
        }
    }

    /**
     * setDataSource must come before prepare; prepare blocks until the media is ready.
     */
    private void start(Uri alert) throws java.io.IOException {
        mMediaPlayer.setDataSource(mContext, alert);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.prepare();
        mMediaPlayer.start();
    }

    boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Ends sound, video and vibration.
     */
    void stop() {
        mPlaying = false;
        mHandler.removeCallbacks(mVolumeRaiser);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mVibrator.cancel();
    }
}
