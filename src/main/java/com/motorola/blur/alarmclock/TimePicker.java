/*
 * Adapts NumberPicker to the setRange/setCurrent/getCurrent/setSpeed calls used for the timer,
 * each forwarding to one NumberPicker method.
 */
package com.motorola.blur.alarmclock;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * A number picker for the timer's hours and minutes.
 */
public class TimePicker extends NumberPicker {

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Both ends are inclusive, since they become the picker's minimum and maximum values.
     */
    public void setRange(int start, int end) {
        setMinValue(start);
        setMaxValue(end);
    }

    public void setCurrent(int current) {
        setValue(current);
    }

    public int getCurrent() {
        return getValue();
    }

    /**
     * How fast a held button steps, in milliseconds a step.
     */
    public void setSpeed(long speed) {
        setOnLongPressUpdateInterval(speed);
    }
}
