/*
 * Tests the sign-in bridge against the stub provider: with the credential system service
 * unavailable, Credential Manager goes to the provider the manifest names, which signs in the
 * first Google account. Results are read from the log lines the UnityPlayer stub writes, waiting
 * where the answer arrives later. Credentials are also handed to handleSignIn directly, and
 * getTokenJson is checked on broken tokens.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;

import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.gms.auth.GoogleSignInProvider;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerSignTest {
    private static final String CLIENT_ID = "42-test.apps.googleusercontent.com";
    private MainActivity activity;

    @Before
    public void setUp() {
        // Done before the activity is built and init runs, so the fallback to the provider holds
        // in every test.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        activity = Robolectric.setupActivity(MainActivity.class);
        GoogleCredentialManagerSign.WEB_CLIENT_ID = CLIENT_ID;
        GoogleCredentialManagerSign.init(activity, activity);
    }

    @Test
    public void signInSendsTheAccountToTheGame() throws Exception {
        addGoogleAccount("player@gmail.com", "Ember Player");
        GoogleCredentialManagerSign.GoogleSignIn();
        JSONObject userInfo = new JSONObject(awaitLog("Unity", ".OnGoogleSignInSuccess: "));
        assertEquals("player@gmail.com", userInfo.getString("email"));
        assertEquals("Ember Player", userInfo.getString("name"));
        // The token's claims must agree with the message: userId is the sub claim, and aud is the
        // client ID set in setUp.
        JSONObject claims = GoogleCredentialManagerSign.getTokenJson(userInfo.getString("token"));
        assertEquals(claims.getString("sub"), userInfo.getString("userId"));
        assertEquals(CLIENT_ID, claims.getString("aud"));
    }

    @Test
    public void signOutClearsOnlyAfterASignIn() throws Exception {
        // Clears the private static credentialManager field, so sign-out runs as though no sign-in
        // had happened.
        java.lang.reflect.Field manager = GoogleCredentialManagerSign.class.getDeclaredField("credentialManager");
        manager.setAccessible(true);
        manager.set(null, null);
        GoogleCredentialManagerSign.GoogleSignOut();
        // Nothing is expected, so there is nothing to poll for; the pause gives a late log time to
        // show up.
        Thread.sleep(300);
        assertTrue(ShadowLog.getLogsForTag("GoogleLog").isEmpty());

        addGoogleAccount("player@gmail.com", "Ember Player");
        GoogleCredentialManagerSign.GoogleSignIn();
        awaitLog("Unity", ".OnGoogleSignInSuccess: ");
        GoogleCredentialManagerSign.GoogleSignOut();
        // An empty remainder means the log ends exactly with the expected text.
        assertEquals("", awaitLog("GoogleLog", "google注销成功"));
    }

    @Test
    public void passwordsAndPasskeysAreUnsupported() throws Exception {
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new PasswordCredential("player", "secret")));
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new PublicKeyCredential("{\"id\":\"key\"}")));
        // The log is read without waiting, so both failures must be logged before handleSignIn
        // returns.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        assertEquals(2, logs.size());
        for (ShadowLog.LogItem log : logs) {
            assertEquals(MainActivity.UNITY_GAME_OBJECT + ".OnGoogleSignInFail: Unsupport", log.msg);
        }
    }

    @Test
    public void noGoogleAccountSendsAFailureToTheGame() throws Exception {
        GoogleCredentialManagerSign.GoogleSignIn();
        // The failure message is the exception's type string, not the provider's message text.
        assertEquals(NoCredentialException.TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL, awaitLog("Unity", ".OnGoogleSignInFail: "));
    }

    @Test
    public void badTokensGiveNoClaims() {
        // Null, empty, a single part, and a middle part that is not Base64 all give null claims.
        for (String token : new String[] {null, "", "header-only", "a.!!!.c"}) {
            assertNull(token, GoogleCredentialManagerSign.getTokenJson(token));
        }
    }

    @Test
    public void userIdFallsBackToTheCredentialId() throws Exception {
        // The middle part holds only an email: there is no sub and no name claim.
        String token = "h." + Base64.getUrlEncoder().encodeToString("{\"email\":\"p@gmail.com\"}".getBytes(StandardCharsets.UTF_8)) + ".s";
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(
                new GoogleIdTokenCredential.Builder().setId("p@gmail.com").setIdToken(token).build()));
        // Without sub, userId falls back to the credential's id, and the missing name becomes an
        // empty string.
        JSONObject userInfo = new JSONObject(awaitLog("Unity", ".OnGoogleSignInSuccess: "));
        assertEquals("p@gmail.com", userInfo.getString("userId"));
        assertEquals("", userInfo.getString("name"));
    }

    private void addGoogleAccount(String email, String displayName) {
        Bundle userData = new Bundle();
        userData.putString(GoogleSignInProvider.KEY_DISPLAY_NAME, displayName);
        // The com.google type is what the provider searches for; the display name goes in user
        // data under its key.
        AccountManager.get(activity).addAccountExplicitly(new Account(email, GoogleSignInProvider.ACCOUNT_TYPE), null, userData);
    }

    /** Waits for the first log under the tag and returns what follows the given part of it. */
    private static String awaitLog(String tag, String part) throws InterruptedException {
        // Up to 500 tries, 10 ms apart; if nothing arrived, get(0) then fails with an index error,
        // and the assert shows the whole message when the part is missing.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) Thread.sleep(10);
        String msg = ShadowLog.getLogsForTag(tag).get(0).msg;
        assertTrue(msg, msg.contains(part));
        return msg.substring(msg.indexOf(part) + part.length());
    }
}
