/*
 * Shared lifecycle for alarm alert screens. onCreate calls init and then, only when the intent
 * carried an alarm, calls drawScreen, initSurfaceHolder and playback, with subclasses supplying
 * those hooks. snooze and dismiss update the shared mSnoozed, mDismissed and mAutoSnoozeTime
 * fields, stop the player, release locks and can broadcast the new state. Broadcasts from the
 * klaxon service and notify actions arrive through mReceiver and become snooze, dismiss or
 * auto-snooze calls. onStop closes out an alert that was left unanswered.
 */
package com.motorola.blur.alarmclock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Calendar;

public abstract class AlarmAlertBase extends Activity {
    /**
     * Snooze length in minutes used when the preference is unset.
     */
    static final String DEFAULT_SNOOZE = "5";
    
    /**
     * In case of no interactions by users, we set alarm repeat #AUTOSNOOZE_MAXIMUM_TIME
     * to be safe to wake users up
     */
    static final int AUTOSNOOZE_MAXIMUM_TIME = 1;
    
    private KeyguardManager mKeyguardManager;
    private ToneGenerator mTonePlayer = null;

    /**
     * Null when the launching intent had no alarm extra; onCreate then draws and plays nothing.
     */
    protected Alarm mAlarm;
    
    // Alarm state
    protected boolean mSnoozed = false;
    protected boolean mDismissed = false;
    
    // mSnoozeTarget hold the long time in mills when the alarm should expire snooze
    protected long mSnoozeTarget = 0;
    
    // Helper fields
    protected int mAutoSnoozeTime = 0;
    /**
     * Read from preferences on the first snooze only; later snoozes in this instance reuse it.
     */
    protected int mSnoozeMins = 0;

    // Video
    protected SurfaceView mSurfaceView = null;
    protected SurfaceHolder mSurfaceHolder = null;
    
    // Player
    protected AlarmAlertPlayer mPlayer = null;

    // Broadcast receiver
    protected BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Delegates so subclasses can extend the handling by overriding handleBroadcastReceive.
        @Override
        public void onReceive(Context context, Intent intent) {
            handleBroadcastReceive(context, intent);
        }
    };
    
    private KeyguardManager.KeyguardLock mKeyguardLock = null;

    // abstract methods
    protected abstract void drawScreen();
    protected abstract void initSurfaceHolder();
    protected abstract void handleAutoSnooze();
    protected abstract void registerReceiver(BroadcastReceiver br);
    
    /**
     * Must run before any setContentView, since requestWindowFeature is only accepted before
     * content is set. The receiver is registered here before the alarm is checked, so onDestroy
     * can unregister it unconditionally.
     */
    protected void init() {
        mKeyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // Hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mAlarm = getIntent().getParcelableExtra("intent.extra.alarm");
        registerReceiver(mReceiver);    
    }
    
    /**
     * A notify action snoozes or dismisses with notify false, so this path sends no
     * ALARM_NOTIFY_TYPE broadcast of its own. A kill broadcast carries the marshalled alarm and a
     * kill type. Type 1 dismisses a matching alarm as killed, type 2 auto-snoozes a matching alarm
     * and also beeps for a backup alarm, and other types are ignored.
     */
    protected void handleBroadcastReceive(Context context, Intent intent) {
        if ("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION".equals(intent.getAction()) && mAlarm != null) {
            boolean isSnooze = intent
                    .getBooleanExtra("alarm_notify_action", false);
            Log.v("Alarm receive ALARM_NOTIFY_ACTION is " + isSnooze);
            if (isSnooze)
                snooze(false, false /* without notify */);
            else
                dismiss(false, false /* without notify */);
        } else if ("alarm_killed".equals(intent.getAction())) {
            byte[] data = intent
                    .getByteArrayExtra("intent.extra.alarm_raw");
            Alarm alarm = Alarm.unMarshall(data);
            if (alarm == null || mAlarm == null) {
                return;
            }

            int killType = intent.getIntExtra("alarm_killed_type", 0);

            switch (killType) {
            case 1:
                if (mAlarm.id == alarm.id) {
                    // Current alarm, just dismiss
                    dismiss(true, true);
                }
                break;

            case 2:
                if (mAlarm.id == alarm.id) {
                    // Handle should auto-snooze for timeout match alarm
                    handleAutoSnooze();
                }
                if (mAlarm.backup) {
                    // Backup alarms also play a beep tone
                    if (mTonePlayer == null) {
                        // Created on first use at full alarm-stream volume and reused for later
                        // beeps; released in onStop or onDestroy.
                        mTonePlayer = new ToneGenerator(AudioManager.STREAM_ALARM,
                                ToneGenerator.MAX_VOLUME);
                    }
                    mTonePlayer.startTone(ToneGenerator.TONE_PROP_BEEP2, 500);
                }
                break;

            default:
                break;
            }
        }
    }

    /**
     * The player is created once and reused; it receives whatever holder initSurfaceHolder set,
     * possibly null.
     */
    private void playAlert() {
        if (mPlayer == null) {
            mPlayer = new AlarmAlertPlayer(this);
        }
        
        mPlayer.play(mAlarm, mSurfaceHolder);
    }

    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		
		// Initialize 
        init();
		
        if (mAlarm != null) {
            drawScreen();
        
            // Initialize 
            initSurfaceHolder();

            // Now play the alert
            playAlert();
        }
    }

    /**
     * Sets the target from the current time, saves it for the alarm and posts a notification whose
     * tap or removal sends cancel_snooze. It then stops playback, releases locks and lets
     * postSnooze decide whether the screen stays. Example: 5 minutes at time T gives a target of T
     * + 300000 ms. mAlarm and mPlayer must be non-null.
     */
    protected void snooze(boolean auto /* * auto snooze or manual snooze ?*/, boolean notify) {
        if (mSnoozeMins == 0) {
            // Get the snooze minutes from the preference
            String snooze = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("snooze_duration", DEFAULT_SNOOZE);
            mSnoozeMins = Integer.parseInt(snooze);
        }
                
        // Calculate current snoozeTarget
        mSnoozeTarget = System.currentTimeMillis() + (60000L * mSnoozeMins);
        mSnoozed = true;
        Alarms.saveSnoozeAlert(this, mAlarm.id, mSnoozeTarget);

        // Get the display time for the snooze bar notification.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mSnoozeTarget);
        String label = mAlarm.getLabelOrDefault(this);

        String alarmClockString = getString(R.string.alarm_notify_snooze_label, label);
        Intent cancelSnooze = new Intent(this, AlarmReceiver.class);
        cancelSnooze.setAction("cancel_snooze");
        cancelSnooze.putExtra("alarm_id", mAlarm.id);
        // The alarm id serves as both request code and notification id, so each alarm has its own
        // snooze notification, replaced rather than stacked on a later snooze.
        PendingIntent pendingCancelSnooze = PendingIntent.getBroadcast(this,
                mAlarm.id, cancelSnooze, 0);
        
        // Notify the user that the alarm has been snoozed.
        NotificationManager nm = getNotificationManager();
        Notification n = new Notification(R.drawable.stat_notify_alarm,
                alarmClockString,
                0);
        n.setLatestEventInfo(this, alarmClockString,
                getString(R.string.alarm_notify_snooze_text,
                        Alarms.formatTime(this, c)), 
                        pendingCancelSnooze);
        n.deleteIntent = pendingCancelSnooze;
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        nm.notify(mAlarm.id, n);
        
        // Stop alarm playing
        mPlayer.stop();

        // Make sure lock is open
        releaseLocks();
        
        // Runs after mSnoozeTarget is set, so a subclass countdown reads the new target.
        postSnooze(auto);
        
        if (notify) {
            Log.v("Alarm send ALARM_NOTIFY_TYPE is " + "true");
            Intent intent = new Intent("com.motorola.blur.alarmclock.ALARM_NOTIFY_TYPE");
            intent.putExtra("alarm_notify_type", true);
            sendBroadcast(intent);
        }
    }
    
    
    protected void postSnooze(boolean auto) {   
    }

    /**
     * killed is true when the klaxon service already killed the alarm, so the notification and
     * service are left alone. When auto snooze has reached its maximum, the saved snooze alert is
     * removed and the next alarm scheduled.
     */
    protected void dismiss(boolean killed, boolean notify) {
        mDismissed = true;
        mSnoozed = false;

        
        if (!killed) {
            // Only when the service did not kill the alarm do we clear the
            // notification and stop the service here.
            NotificationManager nm = getNotificationManager();
            nm.cancel(mAlarm.id);
            stopService(new Intent("com.motorola.blur.alarmclock.ALARM_ALERT", null, this, AlarmKlaxon.class));
            
            if (mAutoSnoozeTime == AUTOSNOOZE_MAXIMUM_TIME) {
                // Remove SnoozeAlert from the DB and Alarm manager.
                Alarms.disableSnoozeAlert(this, mAlarm.id);
                // Schedule the next alarm
                Alarms.setNextAlert(this);
            }
        }

        // Reset auto snooze count by manual operations
        mAutoSnoozeTime = 0;
        
        // Stop alarm playing
        mPlayer.stop();
        
        // Make sure lock is open
        releaseLocks();

        // finish only schedules the close, so the broadcast below is still sent.
        finish();
        if (notify) {
            Log.v("Alarm send ALARM_NOTIFY_TYPE is " + "false");
            Intent intent = new Intent("com.motorola.blur.alarmclock.ALARM_NOTIFY_TYPE");
            intent.putExtra("alarm_notify_type", false);
            sendBroadcast(intent);
        }
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Show the alert over the keyguard
        disableKeyguard();
    }

    // Do the same as in onResume when relaunched with a new intent.
    @Override
    protected void onNewIntent(Intent intent) {
        // A relaunch starts a fresh alert cycle, so both flags are cleared before the subclass
        // loads the new alarm.
        super.onNewIntent(intent);
        mSnoozed = false;
        mDismissed = false;
        disableKeyguard();
    }

    @Override
    protected void onStop() {
        // An alert that stops being visible while neither dismissed nor snoozed is closed out: the
        // timer alarm is dismissed and any other alarm is snoozed, both with notify. The tone
        // player, player and locks are released either way.
        super.onStop();
        
        // If the alert is left without being dismissed or snoozed, close it out
        if (mAlarm != null && !mDismissed && !mSnoozed) {
            // The timer alarm is dismissed, the others snoozed
            if (mAlarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID) {
                dismiss(false, true);
            } else {
                snooze(false, true);
            }
        }
        if (mTonePlayer != null) {
            mTonePlayer.release();
            mTonePlayer = null;
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
        // Make sure lock is open
        releaseLocks();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in init for every instance, so it is unregistered unconditionally.
        unregisterReceiver(mReceiver);
        // A backup beep may have come after onStop released the tone player
        if (mTonePlayer != null) {
            mTonePlayer.release();
            mTonePlayer = null;
        }
        
        // Make sure lock is open
        releaseLocks();
    }

    /**
     * Called from snooze, dismiss, onStop and onDestroy, so it must tolerate repeated calls.
     * Clearing mKeyguardLock makes reenableKeyguard run at most once per lock.
     */
    protected synchronized void releaseLocks() {
        AlarmAlertWakeLock.releaseScreenLock();
        
        if (mKeyguardLock != null) {
            mKeyguardLock.reenableKeyguard();
            mKeyguardLock = null;
        }
    }

    /**
     * Window flags let the alert show over the lock screen and dismiss the keyguard; they are
     * applied in onResume and onNewIntent.
     */
    private synchronized void disableKeyguard() {
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags |= (
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        window.setAttributes(winParams);
    }
}
