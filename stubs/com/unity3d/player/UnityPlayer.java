package com.unity3d.player;

import android.util.Log;

/** Stand-in for the Unity engine: a message for the game is only logged, under the tag "Unity". */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // The tests read this line back in the form object.method: message; nothing reaches a
        // game, unlike in Unity.
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
