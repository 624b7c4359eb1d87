package com.motorola.blur.alarmclock;

/**
 * Thin wrappers around android.util.Log that use the app's log tag.
 */
class Log {
    public static final String LOGTAG = "AlarmClock";

    /**
     * Constant false, so javac drops code guarded by if (LOGV).
     */
    static final boolean LOGV = false;

    /**
     * Logs even when LOGV is false; test LOGV before calling.
     */
    static void v(String logMe) {
        android.util.Log.v(LOGTAG, logMe);
    }

    static void e(String logMe) {
        android.util.Log.e(LOGTAG, logMe);
    }

    static void e(String logMe, Exception ex) {
        android.util.Log.e(LOGTAG, logMe, ex);
    }
}
