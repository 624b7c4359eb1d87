/*
 * Holds one process-wide toast; setToast cancels the previous toast before storing the new one,
 * and callers still show the new one themselves.
 */
package com.motorola.blur.alarmclock;

import android.widget.Toast;

/**
 * Keeps the last toast, so that a new one replaces it instead of queueing behind it.
 */
class ToastMaster {

    /**
     * Stays null until the first setToast.
     */
    private static Toast sToast = null;

    static void setToast(Toast toast) {
        if (sToast != null) {
            sToast.cancel();
        }
        sToast = toast;
    }
}
