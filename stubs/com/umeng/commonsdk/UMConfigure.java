/*
 * Stand-in for the entry of Umeng's analytics SDK, which no registry here serves: init logs what it was given.
 */
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void init(Context context, String appkey, String channel, int deviceType, String pushSecret) {
        Log.i("UMConfigure", "analytics started: appkey=" + appkey + " channel=" + channel + " deviceType=" + deviceType);
    }
}
