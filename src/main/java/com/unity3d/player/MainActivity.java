/*
 * Forwards sign-in outcomes to the game: each method passes its string as is to UnitySendMessage,
 * addressed to the one fixed GameObject and to a game method of its own name.
 */
package com.unity3d.player;

/** The game's activity. Hands the sign-in results to the game's GameObject. */
public class MainActivity extends UnityPlayerActivity {
    public static final String UNITY_GAME_OBJECT = "GoogleSignInManager";

    public static void OnGoogleSignInSuccess(String userInfo) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnGoogleSignInSuccess", userInfo);
    }

    public static void OnGoogleSignInFail(String message) {
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, "OnGoogleSignInFail", message);
    }
}
