// Stand-in for the phone maker's framework class com.motorola.blur.util.os.StorageUtil, which no
// registry serves: tells the system by a broadcast that storage is full.
package com.motorola.blur.util.os;

import android.content.Context;
import android.content.Intent;

public class StorageUtil {

    public static final String ACTION_DEVICE_STORAGE_FULL =
            "android.intent.action.DEVICE_STORAGE_FULL";

    public static void sendStorageFullIntent(Context context) {
        context.sendBroadcast(new Intent(ACTION_DEVICE_STORAGE_FULL));
    }
}
