/*
 * Background service that holds a CPU wake lock while it runs and tracks one alarm at a time. Each
 * start with an alarm broadcasts a kill for any alarm it replaces, cancels the pending timeout and
 * schedules a handler message. That message broadcasts a kill for the new alarm once the alert
 * duration has passed. The alert activities act on these alarm_killed broadcasts, and stopping the
 * service cancels the pending kill.
 */
package com.motorola.blur.alarmclock;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

/**
 * Tracks the active alarm and broadcasts a kill when it times out
 *
 */
public class AlarmKlaxon extends Service {
    /**
     * Settings row name whose third column holds the alert duration in minutes.
     */
    private static final String ALERT_DURATION = "alert_duration";
    private static final float IN_CALL_VOLUME = 0.125f;
    private static final int KILLER = 1000;
    
    /**
     * Default alert duration in minutes
     */
    private static final int  DEFAULT_ALERT_DURATION = 30; 

    /**
     * alarm timeout will be modified if ALERT_DURATION is set
     */
    private long mAlarmTimeoutMillis = DEFAULT_ALERT_DURATION * 60 * 1000;

    /**
     * Start time of the current alarm; kill broadcasts report the minutes elapsed since then.
     */
    private long mStartTime;

    private Alarm mCurrentAlarm = null;

    // Kill time out if alarm started but not dismissed or snoozed
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sends kill type 1, which makes an alert showing the same alarm dismiss itself as
            // killed. The current alarm is then cleared so a later start sends no kill for it.
            switch (msg.what) {
            case KILLER:
                // Send kill broadcast
                sendKillBroadcast((Alarm) msg.obj, 1);

                disableKiller();
                mCurrentAlarm = null;
                break;

            default:
                break;
            }
        }
    };
    
    @Override
    public void onCreate() {
        AlarmAlertWakeLock.acquireCpuWakeLock(this);
       
        //flex alarm behavor alarm down time, query using content provider
        ContentResolver contentresolver = getContentResolver();
        Uri uri = Uri.parse("content://com.motorola.android.providers.settings/settings");
        try {
            // Any failure, including a non-numeric value, is printed and leaves the 30-minute
            // default of 1800000 ms; a stored 10 gives 600000 ms.
            Cursor cur = contentresolver.query(uri, null, "name='" + ALERT_DURATION + "'", null, null);
            if (cur != null) {
                if (cur.moveToNext()) {
                    Log.v("alert duration " + Integer.valueOf(cur.getString(2)));
                    // covert mins to millSec
                    mAlarmTimeoutMillis = Integer.valueOf(cur.getString(2)) * 60000L;
                }
                cur.close();
            } else {
                Log.v("cannot get the flex alert duraton ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping the service cancels the pending kill and releases the wake lock taken in onCreate.
     */
    public void onDestroy() {
        stop();
        AlarmAlertWakeLock.releaseCpuLock();
    }

    public IBinder onBind(Intent intent) {
        return null;
    }
    
    public int onStartCommand (Intent intent, int flags, int startId) {
        
        if (intent != null) {
            Alarm alarm = intent.getParcelableExtra("intent.extra.alarm");
            if (alarm == null) {
                Log.v("AlarmKlaxon failed to parse the alarm from the intent");
                return super.onStartCommand(intent, flags, startId);
            }

            // Type 1 is used only when exactly one of the replaced and new alarms is the timer;
            // otherwise it is type 0, which the base alert class ignores.
            int killType = 0;
            if (mCurrentAlarm != null) {
                // Kill type 1 when exactly one of the two alarms is the timer
                if ((mCurrentAlarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID
                        && alarm.id != AlarmTimer.TIMER_DEFAULT_URI_ID)
                        || (alarm.id == AlarmTimer.TIMER_DEFAULT_URI_ID
                        && mCurrentAlarm.id != AlarmTimer.TIMER_DEFAULT_URI_ID)) {
                    killType = 1;
                }
                
                //fire kill broadcast for the previous alarm
                sendKillBroadcast(mCurrentAlarm, killType); 
            }

            // Cancels the old alarm's kill before scheduling the new one, so at most one kill is
            // pending.
            stop();

            mCurrentAlarm = alarm;
            enableKiller(alarm);
            mStartTime = System.currentTimeMillis();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    private void sendKillBroadcast(Alarm alarm, int killType) {
        Log.v("*********** send kill broadcast, "
                + "kill type : " + killType +
                " alarm id : " + alarm.id);
        // Elapsed minutes rounded to the nearest: 90 s gives 1.5, which rounds to 2.
        int timeout = (int) Math.round(
                (System.currentTimeMillis() - mStartTime) / 60000.0);
                
        Intent killed = new Intent("alarm_killed");
        killed.putExtra("intent.extra.alarm_raw", Alarm.marshall(alarm));
        killed.putExtra("alarm_killed_timeout", timeout);
        killed.putExtra("alarm_killed_type", killType);
        sendBroadcast(killed);
    }

    // Cancels the pending timeout kill
    public void stop() {
        Log.v("AlarmKlaxon.stop()");
        disableKiller();
    }

    private void enableKiller(Alarm alarm) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(KILLER, alarm),
                mAlarmTimeoutMillis);
    }

    /**
     * Removes every pending KILLER message, whichever alarm it carries.
     */
    private void disableKiller() {
        mHandler.removeMessages(KILLER);
    }
}
