package com.motorola.blur.alarmclock;

import android.preference.PreferenceActivity;

/**
 * The preference screen that the alarm and timer settings screens are built on.
 */
public abstract class AbstractSetAlarm extends PreferenceActivity {
}
