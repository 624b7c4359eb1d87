/*
 * Keeps at most one CPU wake lock and one screen wake lock in static fields. The first acquire
 * call creates and acquires a lock; later calls do nothing while one is held, so a single release
 * frees it. The methods are synchronized on the class, which guards the fields across threads.
 */
package com.motorola.blur.alarmclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * Holds the CPU and screen wake locks while an alarm rings.
 */
class AlarmAlertWakeLock {

    private static PowerManager.WakeLock sCpuWakeLock;
    private static PowerManager.WakeLock sScreenWakeLock;

    static synchronized void acquireCpuWakeLock(Context context) {
        if (sCpuWakeLock == null) {
            sCpuWakeLock = newWakeLock(context, PowerManager.PARTIAL_WAKE_LOCK);
        }
    }

    static synchronized void acquireScreenWakeLock(Context context) {
        if (sScreenWakeLock == null) {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is taken, and
            // ON_AFTER_RELEASE keeps it on briefly after release.
            sScreenWakeLock = newWakeLock(context, PowerManager.FULL_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE);
        }
    }

    private static PowerManager.WakeLock newWakeLock(Context context, int flags) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = pm.newWakeLock(flags, Log.LOGTAG);
        lock.acquire();
        return lock;
    }

    static synchronized void releaseCpuLock() {
        if (sCpuWakeLock != null) {
            sCpuWakeLock.release();
            sCpuWakeLock = null;
        }
    }

    static synchronized void releaseScreenLock() {
        if (sScreenWakeLock != null) {
            sScreenWakeLock.release();
            sScreenWakeLock = null;
        }
    }
}
