/*
 * Runs a count-down timer screen that switches between a start view, where hours (0–99) and
 * minutes (0–59) are picked, and a running view that shows the time left. The timer's state is
 * kept in the stored alarm row with id 0: onCreate reads its end time and enabled flag to pick the
 * view, start writes a new end time, enabled flag and hour into it, and cancel disables it. The
 * on-screen ticker is a separate CountDownTimer built for each running view. When it finishes, or
 * the user cancels, the screen returns to the start view.
 */
package com.motorola.blur.alarmclock;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.motorola.android.widget.ActionBar;

public class AlarmTimer extends Activity
{
    public static final String ACTION_COUNT_DOWN = "com.motorola.blur.alarmclock.COUNT_DOWN";

    private Alarm mAlarm;
    /**
     * Updated on each tick and cleared to zero on finish, cancel and create.
     */
    private long mTimeRemaining;

    private CountDownTimer mCountDownTimer;

    private TimePicker mHourPicker;
    private TimePicker mMinutePicker;
    private boolean mRunning = false;

    private ToneGenerator mTonePlayer = null;

    private TextView mDigitalClock = null;

    private static final int MIN_HOUR = 0;
    private static final int MAX_HOUR = 99;
    private static final int MIN_MINUTE = 0;
    private static final int MAX_MINUTE = 59;
    private static final int DEFAULT_HOUR = 0;
    private static final int DEFAULT_MINUTE = 30;

    private static final String KEY_HOUR = "hour";
    private static final String KEY_MINUTE = "minute";

    private static final int TIMER_SETTING = Menu.FIRST;

    private Alarms.Formatter mFmt = null;

    /**
     * Formatted times longer than this many characters get the MediumTimeTxt style in the running
     * view.
     */
    public static final int NON_HOUR_LEN = 5;

    /**
     * Id of the provider row that stores this timer; every read, write and enable call in this
     * class uses it.
     */
    public static final int TIMER_DEFAULT_URI_ID = 0;

    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);

        // The remaining time comes from the stored end time, so reopening the screen during a
        // count-down resumes it. For example, an end time 90,000 ms after now gives a 90-second
        // running view. A past end time or a disabled row shows the start view instead. A layout
        // is chosen only when the row exists.
        mAlarm = Alarms.getAlarm(getContentResolver(), TIMER_DEFAULT_URI_ID);
        if (mAlarm != null)
        {
            long endTime = mAlarm.time;
            long curTime = System.currentTimeMillis();
            long futureTime = endTime - curTime;
            if (futureTime > 0 && mAlarm.enabled)
            {
                showRunningView(futureTime);
            }
            else
            {
                showStartView();
            }

            mTimeRemaining = 0;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        menu.add(0, TIMER_SETTING, 0,
                R.string.timer_setting_menuItem)
                .setIcon(android.R.drawable.ic_menu_preferences);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case TIMER_SETTING:
                Intent intent = new Intent(this,
                        SetAlarmTimer.class);
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showStartView()
    {
        // Rebuilds the whole layout, so the pickers are new views and go back to their defaults (0
        // h 30 min) each time this runs.
        mRunning = false;

        setContentView(R.layout.alarm_timer_start);

        ActionBar ab = (ActionBar) findViewById(R.id.abwidget);
        Button btn = new Button(this);
        btn.setText(R.string.timer_start_button_start);
        btn.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Clearing focus first makes the pickers commit any value still being typed before
                // getCurrent is read.
                mHourPicker.clearFocus();
                mMinutePicker.clearFocus();
                start();
            }
        });

        ab.addButton(btn);

        mHourPicker = (TimePicker) findViewById(R.id.hour);
        mHourPicker.setRange(MIN_HOUR, MAX_HOUR);
        mHourPicker.setCurrent(DEFAULT_HOUR);
        mHourPicker.setSpeed(100);

        mMinutePicker = (TimePicker) findViewById(R.id.minute);
        mMinutePicker.setRange(MIN_MINUTE, MAX_MINUTE);
        mMinutePicker.setSpeed(100);
        mMinutePicker.setCurrent(DEFAULT_MINUTE);

        // The old clock view is detached here, so a tick that arrives late does not write into a
        // view that is no longer shown.
        mDigitalClock = null;
    }

    private void start()
    {
        int hour = mHourPicker.getCurrent();
        int minute = mMinutePicker.getCurrent();

        // A zero duration is rejected with a 330 ms error tone on the alarm stream. The tone
        // generator is created lazily and released in onStop.
        if (minute == 0 && hour == 0)
        {
            if (mTonePlayer == null)
            {
                mTonePlayer = new ToneGenerator(AudioManager.STREAM_ALARM, 50);
            }

            mTonePlayer.startTone(ToneGenerator.TONE_SUP_ERROR, 330);
        }
        else
        {
            // Converts the picked time to milliseconds, widened to long before multiplying; for
            // example, 1 h 30 min gives (60 + 30) × 60 × 1000 = 5,400,000.
            long millisFuture = ((long) hour * 60 + minute) * 60 * 1000;

            // The in-memory alarm and the provider row receive the same enabled flag, end time and
            // hour. The hour is read by the alert screen to choose its time format.
            mAlarm.enabled = true;
            mAlarm.time = System.currentTimeMillis() + millisFuture;
            mAlarm.hour = hour;

            ContentValues values = new ContentValues(11);
            ContentResolver rv = getContentResolver();
            values.put("enabled", mAlarm.enabled ? 1 : 0);
            values.put("alarmtime", mAlarm.time);
            values.put("hour", mAlarm.hour);

            rv.update(ContentUris.withAppendedId(Alarm.Columns.CONTENT_URI,
                    TIMER_DEFAULT_URI_ID), values, null, null);

            // Called only after the row update, so these calls run after the new end time is
            // stored.
            Alarms.setNextAlert(this);

            Alarms.startTimerCountDown(this);

            showRunningView(millisFuture);
        }
    }

    private void cancel()
    {

        // This is non-null here because showRunningView always starts a timer before its cancel
        // button can be pressed.
        mCountDownTimer.cancel();

        Alarms.enableAlarm(this, TIMER_DEFAULT_URI_ID, false);

        // stop the count down service
        stopService(new Intent(ACTION_COUNT_DOWN, null, this, TimerDownCounter.class));

        // Not a final statement: to restart, the user goes back through the start view and start.
        mTimeRemaining = 0;

        showStartView();
    }

    private void showRunningView(long futureTimeInMillis)
    {
        mRunning = true;

        // Replacing the content view drops the pickers from the screen, although the picker fields
        // still point at the old views.
        setContentView(R.layout.alarm_timer_running);
        View view = findViewById(R.id.bgview);

        view.setBackgroundResource(R.drawable.clock_style1_countdown_fsba);

        ActionBar ab = (ActionBar) findViewById(R.id.abwidget);
        Button btn = new Button(this);
        btn.setText(getString(R.string.timer_alert_button_cancel));
        btn.setOnClickListener(new Button.OnClickListener() 
        {
            public void onClick(View v) 
            {
                cancel();
            }
        });
        ab.addButton(btn);


        mDigitalClock = (TextView) findViewById(R.id.digitalClock);

        if (mFmt == null)
        {
            mFmt = new Alarms.Formatter();
        }

        // The first value is formatted only to choose a text size. The text itself is first set by
        // the timer's first tick.
        String time = Alarms.formatTime(futureTimeInMillis, mFmt);
        if (time.length() > NON_HOUR_LEN)
        {
            mDigitalClock.setTextAppearance(this, R.style.MediumTimeTxt);
        }

        setViewTimer(futureTimeInMillis);
    }

    /**
     * Freeing the tone generator here makes start build a new one when it is next needed.
     */
    @Override
    protected void onStop() 
    {
        super.onStop();

        if (mTonePlayer != null)
        {
            mTonePlayer.release();
            mTonePlayer = null;
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Only the pickers in the start view can hold the soft keyboard, so this hides it for both
        // of them when they exist.
        if (inputManager != null && mHourPicker != null && mMinutePicker != null)
        {
            inputManager.hideSoftInputFromWindow(mHourPicker.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);

            inputManager.hideSoftInputFromWindow(mMinutePicker.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the on-screen ticker stops here. The stored alarm stays enabled, so onCreate
        // computes the remaining time again from its end time.
        if (mCountDownTimer != null)
        {
            mCountDownTimer.cancel();

        }


    }

    private void setViewTimer(long futureTimeInMillis)
    {
        // Ticks once a second until the given duration has passed, and then returns to the start
        // view.
        mCountDownTimer = new CountDownTimer(futureTimeInMillis,
                1000L) 
        {
            @Override
            public void onTick(long millisUntilFinished) 
            {
                mTimeRemaining = millisUntilFinished;
                if (mDigitalClock != null)
                {
                    mDigitalClock.setText(Alarms.formatTime(
                            millisUntilFinished, mFmt));
                }
            }

            @Override
            public void onFinish()
            {
                mTimeRemaining = 0;
                showStartView();
            }
        };

        mCountDownTimer.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The picker values are saved only when the pickers exist.
        if (mHourPicker != null && mMinutePicker != null)
        {
            mHourPicker.clearFocus();
            mMinutePicker.clearFocus();
            outState.putInt(KEY_HOUR, mHourPicker.getCurrent());
            outState.putInt(KEY_MINUTE, mMinutePicker.getCurrent());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // getInt yields 0 for a key that is absent, so a bundle without saved values sets both
        // pickers to zero.
        if (mHourPicker != null && mMinutePicker != null)
        {
            mHourPicker.setCurrent(savedInstanceState.getInt(KEY_HOUR));
            mMinutePicker.setCurrent(savedInstanceState.getInt(KEY_MINUTE));
        }
    }
}
