// Stand-in for the Unity engine's UnityPlayer: not the engine, only the members this plug-in calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The game's activity; UnityPlayerActivity sets it when it is created. */
    public static Activity currentActivity;

    /** Writes the message to the log under the tag "Unity", where the engine would hand it to a script. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
