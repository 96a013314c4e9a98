/*
 * Runs the emulator check and then a sign-in and a sign-out against the stub provider, printing
 * each result. Sign-in and sign-out answer only through the log, under the tags Unity and
 * GoogleLog, so await polls for them.
 */
package com.unity3d.player;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleSignInProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The start: does the game's part under Robolectric and prints each answer. Not a test; run it with
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        System.out.println("GetCheckResult: " + EmulatorCheckManager.GetCheckResult(activity));
        System.out.println("checkCameras: " + EmulatorCheckManager.checkCameras(activity));
        System.out.println("isXposedExists: " + EmulatorCheckManager.isXposedExists());

        // The device: Credential Manager falls back to the manifest's provider, and a Google account.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Bundle userData = new Bundle();
        userData.putString(GoogleSignInProvider.KEY_DISPLAY_NAME, "Ember Player");
        // A com.google account with a display name in its user data is what the provider signs in.
        AccountManager.get(activity).addAccountExplicitly(
                new Account("ember.player@gmail.com", GoogleSignInProvider.ACCOUNT_TYPE), null, userData);

        // Set before init; it ends up as the token's aud claim, as the sign-in test checks.
        GoogleCredentialManagerSign.WEB_CLIENT_ID = "1234567890-example.apps.googleusercontent.com";
        GoogleCredentialManagerSign.init(activity, activity);
        GoogleCredentialManagerSign.GoogleSignIn();
        System.out.println("Unity got: " + await("Unity"));
        // Sign-out runs only after the sign-in's answer has been awaited.
        GoogleCredentialManagerSign.GoogleSignOut();
        System.out.println("GoogleSignOut logged: " + await("GoogleLog"));
    }

    private static String await(String tag) throws InterruptedException {
        // Polls every 10 ms, at most 500 times, so about five seconds; it returns the first log
        // under the tag, or nothing if none arrived.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) Thread.sleep(10);
        return ShadowLog.getLogsForTag(tag).isEmpty() ? "nothing" : ShadowLog.getLogsForTag(tag).get(0).msg;
    }
}
