// Stand-in for the Unity engine: Unity is not rebuilt here. UnitySendMessage writes each call as
// one line to the log under the tag "Unity" ("object.method(message)"), so a run can read what
// Unity was sent.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(" + message + ")");
    }
}
