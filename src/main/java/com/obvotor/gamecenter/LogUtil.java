/*
 * Static helpers that send info and error strings, and exceptions as warnings, to
 * android.util.Log, all under the one tag GameCenter.
 */
package com.obvotor.gamecenter;

import android.util.Log;

/**
 * 日志输出，统一使用一个TAG
 */
public class LogUtil {

    private static final String TAG = "GameCenter";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(Exception e) {
        Log.w(TAG, e);
    }
}
