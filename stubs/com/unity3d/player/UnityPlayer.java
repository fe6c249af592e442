/*
 * Stand-in for Unity's engine class, which no registry here serves: UnitySendMessage logs the message
 * that the named game object would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String method, String arg) {
        Log.i("Unity", gameObject + "." + method + "(" + arg + ")");
    }
}
