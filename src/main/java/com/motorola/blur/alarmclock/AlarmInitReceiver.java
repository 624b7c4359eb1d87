/*
 * Forwards the received boot, time-set or time-zone action to AlarmService as a start command.
 */
package com.motorola.blur.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * On boot, time set and time-zone change, starts AlarmService with the received action.
 */
public class AlarmInitReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the action is forwarded; the broadcast's extras and data are dropped.
        context.startService(new Intent(intent.getAction(), null, context, AlarmService.class));
    }
}
