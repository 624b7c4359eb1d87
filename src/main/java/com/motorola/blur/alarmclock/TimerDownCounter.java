/*
 * Runs a countdown to the stored timer alarm's end time and shows the remaining time in an ongoing
 * status-bar notification that opens AlarmClock with a default_tab extra of 1. onCreate builds the
 * notification and its pending intent once. Each start command reads the alarm from the database,
 * replaces any running countdown and refreshes the notification once per second. onDestroy stops
 * the countdown and removes the notification.
 */
package com.motorola.blur.alarmclock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

public class TimerDownCounter extends Service {
    /**
     * One fixed id, so each update replaces the same notification and onDestroy can cancel it.
     */
    private static final int RUNNING_NOTIFICATION_ID = -1;

    private CountDownTimer mCountDownTimer = null;
    private NotificationManager mNotificationMgr = null;
    private Notification mNotification = null;
    private PendingIntent mPi = null;
    private final Alarms.Formatter mFmt = new Alarms.Formatter();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        mNotificationMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        Intent i = new Intent(this, AlarmClock.class);
        i.setAction(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_LAUNCHER);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("default_tab", 1);

        // FLAG_CANCEL_CURRENT drops any earlier pending intent for this intent, so the extra set
        // above is the one delivered.
        mPi = PendingIntent.getActivity(this, 0,
                i, PendingIntent.FLAG_CANCEL_CURRENT);

        mNotification = new Notification(R.drawable.stat_notify_timer,
                getString(R.string.app_timer), 0);
        mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
    }

    private void updateNotification(long millisUntilFinished) {
        // onDestroy sets mNotification to null, so updates after that are skipped.
        if (mNotification != null) {
            mNotification.setLatestEventInfo(this, getString(R.string.app_timer),
                getString(R.string.timer_remaining,
                Alarms.formatTime(millisUntilFinished, mFmt)), mPi);
            mNotificationMgr.notify(RUNNING_NOTIFICATION_ID, mNotification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Alarm timerAlarm = Alarms.getAlarm(getContentResolver(), AlarmTimer.TIMER_DEFAULT_URI_ID);
        if (timerAlarm != null)  {
            // The alarm holds an absolute end time, so the countdown length is that time minus
            // now; an end time 90 000 ms ahead gives a 90-second countdown ticking every 1000 ms.
            long millis = (timerAlarm.time - System.currentTimeMillis());
            // A new start replaces the countdown that is running
            if (mCountDownTimer != null)  {
                mCountDownTimer.cancel();
            }
            mCountDownTimer = new CountDownTimer(millis, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    updateNotification(millisUntilFinished);
                }
                @Override
                public void onFinish() {
                }
            };
            mCountDownTimer.start();
        } else {
            Log.e("Cannot get timer alarm from database");
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (mCountDownTimer != null)  {
            mCountDownTimer.cancel();
        }
        mNotification = null;
        mPi = null;
        // Uses the same id as updateNotification to remove the shown countdown.
        mNotificationMgr.cancel(RUNNING_NOTIFICATION_ID);
    }
}
