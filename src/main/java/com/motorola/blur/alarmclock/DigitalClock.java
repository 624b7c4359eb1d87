/*
 * Shows the current time as formatted by Alarms.formatTime. setLive(true) registers for minute
 * ticks and time and time-zone changes, setLive(false) unregisters, and detaching from the window
 * turns live mode off so the receiver does not outlive the view.
 */
package com.motorola.blur.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Shows the time, 12 or 24-hour as the system is set; once live it follows the clock.
 */
public class DigitalClock extends TextView {

    private boolean mLive = false;

    private final BroadcastReceiver mTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLive(boolean live) {
        // Registering only on a false-to-true change avoids a double registration, and
        // unregistering only on true-to-false avoids unregistering a receiver that was never
        // registered.
        if (live && !mLive) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            getContext().registerReceiver(mTimeReceiver, filter);
        } else if (!live && mLive) {
            getContext().unregisterReceiver(mTimeReceiver);
        }
        mLive = live;
        // The text is refreshed right away whether or not live mode changed.
        updateTime();
    }

    private void updateTime() {
        setText(Alarms.formatTime(getContext(), Calendar.getInstance()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setLive(false);
    }
}
