/*
 * Runs on the IntentService worker thread and, for each intent with a non-null action, disables
 * expired alarms and then reschedules the next alert. On a clock change it first resets the
 * deep-sleep cutoff that AlarmReceiver keeps in the same preference file to -1, so the receiver
 * stops dropping alarms against a time recorded under the old clock.
 */
package com.motorola.blur.alarmclock;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class AlarmService extends IntentService {

    private static final String RECEIVERPREFS = "receiverprefs";
    private static final String DEEP_SLEEP_OFF_TIME_MS = "deep_sleep_off_time_ms";

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                Log.v("Enter onHandleIntent,Received action= " + action);
                if (null != action) {
                    Alarms.disableExpiredAlarms(this);
                    if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                        SharedPreferences prefs = getSharedPreferences(RECEIVERPREFS,
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putLong(DEEP_SLEEP_OFF_TIME_MS, -1);
                        ed.commit();
                    }
                    Alarms.setNextAlert(this);
                }

            }
    }

}
