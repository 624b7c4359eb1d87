/*
 * Shows the alert screen when a count-down timer expires, and handles snoozing and dismissing
 * through hooks called from AlarmAlertBase. drawScreen builds the layout: landscape with no
 * background when the alarm's sound is video, and a zeroed clock whose format depends on whether
 * the timer had an hour part. Automatic snoozes are counted in mAutoSnoozeTime. When the count
 * reaches AUTOSNOOZE_MAXIMUM_TIME, playback stops and the locks are released. A new intent
 * replaces the current alarm and starts playing it on the video surface.
 */
package com.motorola.blur.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.android.widget.ActionBar;

public class AlarmTimerAlert extends AlarmAlertBase
{
    private TextView mInfoView;

    @Override
    protected void drawScreen()
    {
        setContentView(R.layout.alarm_timer_alert);
        View view = findViewById(R.id.bgview);
        // For video sound the background is cleared and the screen is locked to landscape, which
        // leaves the video surface visible.
        if (SetAlarm.DIALOG_VIDEO == mAlarm.sound)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            view.setBackgroundResource(0);
        }
        else
        {
            view.setBackgroundResource(R.drawable.clock_style1_expire_fsba);
        }

        mInfoView = (TextView) findViewById(R.id.alarm_timer_label);
        mInfoView.setText(getString(R.string.alarm_timer_text_timeup));

        TextView digitalClock = (TextView) findViewById(R.id.digitalClock);
        String timeString = "00:00";
        // Matches the timer's own format: an hour part set in AlarmTimer.start shows "00:00:00" in
        // the MediumTimeTxt style, and otherwise "00:00" is shown.
        if (mAlarm.hour > 0)
        {
            digitalClock.setTextAppearance(this, R.style.MediumTimeTxt);
            timeString = "00:00:00";
        }

        digitalClock.setText(timeString);

        ActionBar ab = (ActionBar) findViewById(R.id.abwidget);
        Button btn = new Button(this);
        btn.setText(getString(R.string.button_dismiss));
        btn.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                dismiss(false, true);
            }
        });
        ab.addButton(btn);


    }

    @Override
    protected void registerReceiver(BroadcastReceiver receiver)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("alarm_killed");
        intentFilter.addAction("com.motorola.blur.alarmclock.ALARM_NOTIFY_ACTION");
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void handleAutoSnooze()
    {
        // Each automatic snooze below the limit raises the count by one. When the count equals the
        // limit, the sound is stopped instead. Any count above the limit does nothing.
        if (mAutoSnoozeTime < AUTOSNOOZE_MAXIMUM_TIME)
        {
            /* snooze, and then it will auto snooze */
            snooze(true, true);

            mAutoSnoozeTime += 1;
        }
        else if (mAutoSnoozeTime == AUTOSNOOZE_MAXIMUM_TIME) 
        {
            /* stop the alarm */
            if (mPlayer != null)
            {
                mPlayer.stop();
            }

            releaseLocks();
        }
    }

    @Override
    protected void postSnooze(boolean isAutoSnooze)
    {
        // Only a snooze chosen by the user resets the automatic-snooze count and closes the
        // screen. Automatic snoozes leave the screen open.
        if (!isAutoSnooze)
        {
            mAutoSnoozeTime = 0;

            if (!isFinishing())
            {
                finish();
            }
        }
    }

    @Override
    protected void initSurfaceHolder()
    {
        mSurfaceView = (SurfaceView) findViewById(R.id.video);
        if (mSurfaceView != null)
        {
            mSurfaceHolder = mSurfaceView.getHolder();
        }
        // Checked separately because the holder stays null when the layout has no video view.
        if(mSurfaceHolder != null)
        {
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        // The alarm carried by the new intent replaces the current one. An intent without it
        // leaves mAlarm null, and nothing is played.
        mAlarm = intent.getParcelableExtra("intent.extra.alarm");
        if(mAlarm != null)
        {
            mPlayer.play(mAlarm, mSurfaceHolder);
        }
    }
}
