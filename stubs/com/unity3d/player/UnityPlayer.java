package com.unity3d.player;

import android.util.Log;

/**
 * Stand-in for the Unity engine, which is not part of this project: a message sent to the game only
 * goes to the log.
 */
public class UnityPlayer {

    public static void UnitySendMessage(String game_object, String method, String message) {
        Log.d("UnityPlayer", game_object + "." + method + "(" + message + ")");
    }
}
