/*
 * Keeps its own copy of the repeat mask. onClick edits a second copy in a multi-choice dialog, and
 * only OK copies it back through setDaysOfWeek, so Cancel leaves the stored days and summary
 * unchanged.
 */
package com.motorola.blur.alarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * The days an alarm repeats on, ticked in a dialog and shown in the summary.
 */
public class RepeatPreference extends Preference {

    private Alarm.DaysOfWeek mDaysOfWeek = new Alarm.DaysOfWeek(0);

    public RepeatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDaysOfWeek(Alarm.DaysOfWeek dow) {
        // Copies the mask, so later changes to the caller's object don't reach this preference;
        // the summary shows the "never" text when no day is set.
        mDaysOfWeek = new Alarm.DaysOfWeek(dow.getCoded());
        setSummary(dow.toString(getContext(), true));
    }

    public Alarm.DaysOfWeek getDaysOfWeek() {
        return mDaysOfWeek;
    }

    @Override
    protected void onClick() {
        String[] weekdays = new DateFormatSymbols().getWeekdays();
        // Monday-first order makes each dialog row index equal to the bit index that
        // DaysOfWeek.isSet and set use.
        String[] days = new String[] {
            weekdays[Calendar.MONDAY], weekdays[Calendar.TUESDAY], weekdays[Calendar.WEDNESDAY],
            weekdays[Calendar.THURSDAY], weekdays[Calendar.FRIDAY], weekdays[Calendar.SATURDAY],
            weekdays[Calendar.SUNDAY],
        };
        final Alarm.DaysOfWeek newDays = new Alarm.DaysOfWeek(mDaysOfWeek.getCoded());
        boolean[] checked = new boolean[days.length];
        for (int i = 0; i < days.length; i++) {
            checked[i] = newDays.isSet(i);
        }
        new AlertDialog.Builder(getContext()).setTitle(getTitle())
                .setMultiChoiceItems(days, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // which is the row index and therefore the bit, so ticking Tuesday sets
                        // bit 1 in the working copy.
                        newDays.set(which, isChecked);
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // setDaysOfWeek copies newDays again and refreshes the summary.
                        setDaysOfWeek(newDays);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }
}
