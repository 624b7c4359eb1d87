/*
 * Full-screen alarm screen that plays an alarm and lets the user snooze it by tapping a region or
 * dismiss it by sliding. The volume, camera and focus keys do whatever the volume-button
 * preference picks. The base class calls init, drawScreen, initSurfaceHolder and playback from
 * onCreate, and this class supplies those hooks and then restores the snoozed flag and snooze
 * target from saved state. After a snooze, postSnooze either closes the screen or, for auto snooze
 * or tabletop mode, keeps it open with a prompt that counts down minutes through a runnable posted
 * on mHandler. Tabletop broadcasts and new intents for another alarm update these same shared
 * fields.
 */
package com.motorola.blur.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.motorola.android.widget.SlideButton;

import java.util.Calendar;

/**
 * Alarm Clock alarm alert: pops visible indicator and plays alarm tone
 */
public class AlarmAlert extends AlarmAlertBase {

    /**
     * Extra key read from the tabletop-mode broadcast to get the new mode.
     */
    private String STATE = "state";

    private TextView mNameView;
    private LinearLayout mSnoozeRegion; //blur: a layout that covers snooze region
    private TextView mSnoozePrompt;
    /**
     * Minutes left until mSnoozeTarget, recomputed each minute by the countdown runnable and shown
     * in the toast when tabletop mode ends.
     */
    private int mRemainingSnoozeMinutes;
    /**
     * Built on the first auto snooze and reused after that; removed from mHandler when the
     * countdown must stop or the activity is destroyed.
     */
    private Runnable mUpdateSnoozeMinutesRunnable;
    private Handler mHandler = new Handler();
    private Calendar mCalendar;
    private DigitalClock mDigitalClock;

    /**
     * true if the device is in tabletop mode
     */
    private static boolean sTableTopMode = false;

    private static final long[] sVibratePattern = new long[] { 500, 500 };

    /**
     * Parsed in init; the value 3 selects the stop-playback branch of dispatchKeyEvent.
     */
    private static final String DEFAULT_VOLUME_BEHAVIOR = "3";
    
    // Volume button behavior from the preferences
    private int mVolumeBehavior;

    /**
     * Bundle keys under which onSaveInstanceState stores the snoozed flag and snooze target for
     * onCreate to restore.
     */
    private static final String ICICLE_SNOOZED = "IcicleSnoozed";
    private static final String ICICLE_SNOOZE_TARGET = "IcicleSnoozeMin";

    /**
     * The base handling runs first, so notify and kill broadcasts are processed before the
     * tabletop check.
     */
    @Override
    protected void handleBroadcastReceive(Context context, Intent intent) {
        super.handleBroadcastReceive(context, intent);
        
        // Leaving tabletop mode while snoozed closes the alert
        if ("com.motorola.hardware.TABLETOP_MODE_CHANGED".equals(intent.getAction())) {
            boolean newState = intent.getBooleanExtra(STATE, false);
            // Only a change from tabletop to not-tabletop closes a snoozed alert; the static flag
            // is written afterwards so this comparison still sees the old mode.
            if (sTableTopMode && !newState) {
                showToastAndFinish();
            }
            
            setTableTopMode(newState);
        }
    }
    
    /**
     * Does nothing unless snoozed; the toast reports the remaining minutes last computed by the
     * countdown runnable.
     */
    private void showToastAndFinish() {
        if (mSnoozed) {
            Toast.makeText(this, getString(R.string.alarm_alert_snooze_set, mRemainingSnoozeMinutes),
                    Toast.LENGTH_LONG).show();
            finish();
        }
    }
    
    /**
     * Registers mReceiver for the kill, notify and tabletop-mode actions, all of which are routed
     * to handleBroadcastReceive.
     */
    @Override 
    protected void registerReceiver(BroadcastReceiver unreg) {
        IntentFilter filter = new IntentFilter();
        
        filter.addAction("alarm_killed");
        filter.addAction("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION");
        filter.addAction("com.motorola.hardware.TABLETOP_MODE_CHANGED");
        registerReceiver(mReceiver, filter);
    }
    
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle); 
        // Runs after super.onCreate has already drawn the screen and started playback. Restoring
        // mSnoozed keeps onStop from snoozing a second time when a snoozed alert is recreated.
        if (icicle != null) {
            if (icicle.containsKey(ICICLE_SNOOZED)
                    && icicle.getBoolean(ICICLE_SNOOZED))
                mSnoozed = true;
            if (icicle.containsKey(ICICLE_SNOOZE_TARGET))
                mSnoozeTarget = icicle.getLong(ICICLE_SNOOZE_TARGET);
        }
    }
    
    @Override
    protected void init() {
        super.init();
        
        // Lookup volume behavior in the preferences
        String vol = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("volume_button_setting", DEFAULT_VOLUME_BEHAVIOR);
        // Integer.parseInt throws NumberFormatException for a non-numeric preference. The runnable
        // is reset to null so setAutoSnoozing builds a fresh one on its first call.
        mVolumeBehavior = Integer.parseInt(vol);
        
        //init mUpdateSnoozeMinutesRunnable.
        mUpdateSnoozeMinutesRunnable = null;
    }
    
    /**
     * Video alarms get no background drawable, and all other sounds get the expiry clock style;
     * this is called again from onNewIntent when the alarm changes.
     */
    private void updateBackground() {
        View animateRegion = findViewById(R.id.animateClockRegion);
        if (mAlarm.sound != SetAlarm.DIALOG_VIDEO) {
            animateRegion.setBackgroundResource(R.drawable.clock_style1_expire_fsba);
        } else {
            animateRegion.setBackgroundResource(0);
        }
    }
    
    /**
     * Runs after init, so the window-feature request made there comes before setContentView, as
     * Android requires. Makes the window a full-screen system alert and wires tap-to-snooze and
     * slide-to-dismiss, both with notify set so the new state is broadcast.
     */
    protected void drawScreen() {
        setContentView(R.layout.alarm_alert);
        
        // Video is shown in landscape
        if (mAlarm.sound == SetAlarm.DIALOG_VIDEO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        final WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        params.height = WindowManager.LayoutParams.FILL_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.token = null;
        getWindow().setAttributes(params);
        
        mDigitalClock = (DigitalClock)findViewById(R.id.digitalClock);
        mDigitalClock.setLive(true);

        // display alarm name/message
        mNameView = (TextView) findViewById(R.id.alarmAlertName);
        mNameView.setText(mAlarm.getLabelOrDefault(this));

        // display instruction text
        mSnoozePrompt = (TextView) findViewById(R.id.snoozePrompt);
        mSnoozePrompt.setText(R.string.alarm_alert_snooze_text);

        // Snooze on click of the snooze region, dismiss on slide
        
        mSnoozeRegion = (LinearLayout) findViewById(R.id.snooze);
        mSnoozeRegion.setClickable(true);
        mSnoozeRegion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                snooze(false, true);
            }
        });
        
        SlideButton slideButton = (SlideButton) findViewById(R.id.dismissSlider);
        TextPaint sliderPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sliderPaint.setTextAlign(Paint.Align.CENTER);
        sliderPaint.setColor(getResources().getColor(R.color.white));
        sliderPaint.setTextSize(getResources().getDimension(R.dimen.SliderTxt));
        sliderPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        slideButton.setPaint(sliderPaint);
        slideButton.setSlidableListener(new SlideButton.OnSlideEndListener() {
            @Override
            public boolean onSlideDone(SlideButton slideButton) {
                dismiss(false, true);
                return true;
            }
        });
        
        updateBackground();
    }

    @Override 
    protected void initSurfaceHolder() {
        // If the layout has no videoRegion view, both fields stay null and playback receives a
        // null holder.
        mSurfaceView = (SurfaceView) findViewById(R.id.videoRegion);
        if (mSurfaceView != null) {
            mSurfaceHolder = mSurfaceView.getHolder();
            if (mSurfaceHolder != null) {
                // need this statement to get the surface to show up
                mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            }
        }
    }
    
    /**
     * Called by the base snooze after the target is saved and playback stopped. Auto snooze and
     * tabletop mode keep the screen up with a countdown. A manual snooze shows a toast, stops the
     * klaxon service (which cancels its pending timeout kill), clears the auto-snooze count and
     * closes the screen.
     */
    @Override
    protected void postSnooze(boolean auto) {
        mSnoozed = true;
        if (auto || sTableTopMode) {
            setAutoSnoozing();
        } else {
            String snoozeSetLabel = getString(R.string.alarm_alert_snooze_set, mSnoozeMins);
            Log.v(snoozeSetLabel);
            Toast.makeText(this, snoozeSetLabel,
                    Toast.LENGTH_LONG).show();

            stopService(new Intent("com.motorola.blur.alarmclock.ALARM_ALERT", null, this, AlarmKlaxon.class));

            // Reset auto snooze count by manual operations
            mAutoSnoozeTime = 0;

            // Need to finish so next alarm goes off
            if (!isFinishing()) {
                finish();
            }        
        }
        
    }
    
    /**
     * The base call clears the snoozed and dismissed flags and reapplies the keyguard flags. Any
     * auto-snooze countdown is stopped and the prompt and tapping restored. A different alarm is
     * reloaded from the database by id; if that returns null, the current alarm is kept and played
     * again.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        
        // A new alarm may arrive while this alert is still shown
        Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
        if (alarm == null || mAlarm == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.stop();
        }

        if (mAutoSnoozeTime > 0) {
            mHandler.removeCallbacks(mUpdateSnoozeMinutesRunnable);
            mSnoozePrompt.setText(R.string.alarm_alert_snooze_text);
            mSnoozeRegion.setClickable(true);
        }

        if (mAlarm.id != alarm.id) {
            // Save mAlarm, so we can rollback when the new alarm
            // cannot be loaded
            Alarm tmpAlarm = mAlarm;

            // retrieve the new alarm from DB
            mAlarm = Alarms.getAlarm(getContentResolver(), alarm.id);
            if (mAlarm != null) {
                updateBackground();
                mNameView.setText(mAlarm.getLabelOrDefault(this));

                // reset auto-snooze count
                mAutoSnoozeTime = 0;
                mSnoozed = false;
            } else {
                // new alarm is invalid, rollback to previous alarm
                mAlarm = tmpAlarm;
            }
        }
        
        mPlayer.play(mAlarm, mSurfaceHolder);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the countdown so it does not repost after the activity is gone.
        mHandler.removeCallbacks(mUpdateSnoozeMinutesRunnable);
    }

    /**
     * Volume, camera and focus keys are consumed; on key up they act
     * according to the volume button preference.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both key down and key up are consumed for these keys, but only key up acts, so one press
        // triggers one action. With the default behavior 3, volume up stops the sound but leaves
        // the alert on screen.
        boolean up = event.getAction() == KeyEvent.ACTION_UP;
        boolean handled = false;
        
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_CAMERA:
            case KeyEvent.KEYCODE_FOCUS:
                handled = true;
                if (up && mAlarm != null) {
                    switch (mVolumeBehavior) {
                        case 1:
                            snooze(false, true);
                            break;

                        case 2:
                            dismiss(false, true);
                            break;

                        case 3:
                            // Force stop playing:
                            if (mPlayer != null && mPlayer.isPlaying()) {
                                mPlayer.stop();
                            }
                            break;

                        default:
                            break;
                    }
                }

                break;
                
            default:
                handled = super.dispatchKeyEvent(event);
                break;
        }
        return handled;
    }

    /**
     * The runnable reposts itself every 60 s until onNewIntent, handleAutoSnooze or onDestroy
     * removes it.
     */
    private void setAutoSnoozing() {
        // Show the remaining snooze minutes, updated every minute,
        // and make the snooze region not clickable
        if (mUpdateSnoozeMinutesRunnable == null) {
            mUpdateSnoozeMinutesRunnable = new Runnable() {
                @Override
                public void run() {
                    // Long division truncates and the +1 rounds up: a target 270000 ms ahead gives
                    // 4 + 1 = 5, and a target 30 s past gives 0 + 1 = 1.
                    mRemainingSnoozeMinutes = (int) (((mSnoozeTarget - System.currentTimeMillis()) / 60000) + 1);
                    String minutesLeft;
                    // 0 appears once the target is a full minute or more past; it shares the
                    // singular string with 1.
                    if (mRemainingSnoozeMinutes == 0 || mRemainingSnoozeMinutes == 1) {
                        minutesLeft = getString(R.string.minute);
                    } else {
                        minutesLeft = getString(R.string.minutes, mRemainingSnoozeMinutes);
                    }

                    mSnoozePrompt.setText(String.format(getResources().getString(
                            R.string.alarm_alert_snoozing_text), minutesLeft));

                    mHandler.postDelayed(this, 60000);
                }
            };
        }
        
        // Runs once right away so the prompt shows the count at once, then disables tapping so a
        // manual snooze cannot start during the countdown.
        mUpdateSnoozeMinutesRunnable.run();
        mSnoozeRegion.setClickable(false);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        icicle.putBoolean(ICICLE_SNOOZED, mSnoozed);
        icicle.putLong(ICICLE_SNOOZE_TARGET, mSnoozeTarget);
    }
    
    /**
     * Static, so the mode is shared by every instance in the process.
     */
    public static void setTableTopMode(boolean tableTopMode) {
        sTableTopMode = tableTopMode;
    }
    
    /**
     * With AUTOSNOOZE_MAXIMUM_TIME at 1, the first timeout kill auto-snoozes and raises the count
     * to 1. The next kill finds the count equal to the maximum, so it stops the countdown and
     * playback, blanks the prompt and releases the locks while leaving the screen open. Counts
     * above the maximum do nothing.
     */
    @Override
    protected void handleAutoSnooze() {
        if (mAutoSnoozeTime < AUTOSNOOZE_MAXIMUM_TIME) {
            snooze(true, true);
            mAutoSnoozeTime ++;
        } else if (mAutoSnoozeTime == AUTOSNOOZE_MAXIMUM_TIME){
            mHandler.removeCallbacks(mUpdateSnoozeMinutesRunnable);
            if (mSnoozePrompt != null) {
                mSnoozePrompt.setText("");
            }
            mSnoozeRegion.setClickable(false);
            if (mPlayer != null) {
                mPlayer.stop();
            }
            
            releaseLocks();
        }
    }
}
