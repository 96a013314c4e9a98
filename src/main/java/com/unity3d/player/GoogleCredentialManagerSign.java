/*
 * Signs a user in with a Google account through the AndroidX Credential Manager and returns the
 * outcome to the game through static MainActivity methods. init must run first, because
 * GoogleSignIn reads the stored Activity and Context, and GoogleSignIn must run before
 * GoogleSignOut, because it creates the shared CredentialManager that sign-out needs. Sign-in and
 * sign-out both run asynchronously, and their callbacks run on a single worker thread. On success
 * handleSignIn decodes the ID token's payload with getTokenJson and passes userId, name, email and
 * the raw token as a JSON string. Unsupported credential types and errors go to the failure
 * callback or to the log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCredentialManagerSign {
    /**
     * Read each time GoogleSignIn builds its option, so changing it takes effect on the next
     * sign-in.
     */
    public static String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"; // 这里需要替换成自己的Web_CLIENT_ID
    /**
     * These static fields are null until init runs, and they hold whatever was passed last.
     */
    private static Context mContext;
    private static Activity mActivity;
    private static CredentialManager credentialManager;
    // One worker thread for every sign-in and sign-out callback, instead of a new one per call.
    private static final Executor callbackExecutor = Executors.newSingleThreadExecutor();

    //保存调用方传入的Activity和Context
    public static void init(Activity activity, Context context) {
        mActivity = activity;
        mContext = context;
    }

    //登录入口
    public static void GoogleSignIn() {
        // A new manager is made on each sign-in and stored; GoogleSignOut uses this stored
        // instance.
        credentialManager = CredentialManager.Companion.create(mContext);
        GetSignInWithGoogleOption signInWithGoogleOption = new GetSignInWithGoogleOption.Builder(WEB_CLIENT_ID)
                .build();
        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(signInWithGoogleOption)
                .build();

        CancellationSignal cancellationSignal = new CancellationSignal();

        // Cancelling only clears the flag and logs; neither MainActivity callback is called for
        // it.
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
        });
        // The call returns at once, and onResult or onError later runs on callbackExecutor, not on
        // the caller's thread.
        credentialManager.getCredentialAsync(
                mActivity,
                request,
                cancellationSignal,
                callbackExecutor,
                new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
                    @Override
                    public void onResult(GetCredentialResponse getCredentialResponse) {
                        handleSignIn(getCredentialResponse);
                    }

                    @Override
                    public void onError(GetCredentialException e) {
                        //登录失败
                        Log.e("GoogleLog", "Unexpected type of credential." + e);
                        handleFailure(e);
                        // Only the error's type string reaches the game, not its message.
                        MainActivity.OnGoogleSignInFail(e.getType());
                    }
                }
        );

    }

    private static boolean oneTapStatus = false;

    /**
     * Only a CustomCredential of the Google ID token type yields a success; password and passkey
     * credentials report "Unsupport", and any other type is only logged.
     */
    public static void handleSignIn(GetCredentialResponse result) {
        // 判断获取的凭据类型
        Credential credential = result.getCredential();
        if (credential instanceof PublicKeyCredential) {
            MainActivity.OnGoogleSignInFail("Unsupport");
        } else if (credential instanceof PasswordCredential) {
            MainActivity.OnGoogleSignInFail("Unsupport");
        } else if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Builds the Google credential from the custom credential's data bundle to reach
                // the token and the display name.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                String idToken = googleIdTokenCredential.getIdToken();

                try {

                    JSONObject tokenJson = getTokenJson(idToken);

                    // 获取用户的完整信息
                    String email = tokenJson.optString("email", "");
                    // Uses the token's "sub" claim as the user id and falls back to the
                    // credential's own id when that claim is missing.
                    String userId = tokenJson.optString("sub", googleIdTokenCredential.getId());
                    JSONObject userInfo = new JSONObject();
                    userInfo.put("userId", userId);
                    userInfo.put("name", googleIdTokenCredential.getDisplayName() != null ? googleIdTokenCredential.getDisplayName() : "");
                    userInfo.put("email", email);
                    userInfo.put("token", idToken);
                    // Sends a JSON string like {"userId":"…","name":"…","email":"…","token":"…"},
                    // with a missing name or email sent as an empty string.
                    MainActivity.OnGoogleSignInSuccess(userInfo.toString());

                } catch (JSONException e) {
                    // A JSONException here is only printed, so neither MainActivity callback is
                    // called.
                    e.printStackTrace();
                }
            } else {
                // Catch any unrecognized custom credential type here.
                Log.e("GoogleLog", "Unexpected type of credential");
            }
        } else {
            Log.e("GoogleLog", "Unexpected type of credential");
        }
    }


    private static void handleFailure(GetCredentialException e) {
        // Takes a class name from the current thread's stack trace to name the java.util.logging
        // logger.
        String className = Thread.currentThread().getStackTrace()[1].getClassName();
        Logger.getLogger(className).log(Level.SEVERE, "Error getting (or preparing) credential: " + e);
    }

    public static void GoogleSignOut() {
        // 创建清除凭据状态请求
        ClearCredentialStateRequest clearRequest = new ClearCredentialStateRequest();
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
        });
        // If GoogleSignIn has not run in this process, the manager is still null and sign-out does
        // nothing.
        if (credentialManager != null) {
            credentialManager.clearCredentialStateAsync(
                    clearRequest,
                    cancellationSignal,
                    callbackExecutor,
                    new CredentialManagerCallback<Void, ClearCredentialException>() {
                        @Override
                        public void onResult(Void result) {
                            Log.e("GoogleLog", "google注销成功");
                        }

                        @Override
                        public void onError(ClearCredentialException e) {
                            Log.e("GoogleLog", "注销出错" + e);
                        }
                    }
            );
        }

    }

    /**
     * Returns the middle, dot-separated part of a JWT parsed as JSON. For "aaa.bbb.ccc" it decodes
     * "bbb". A null or empty token, fewer than two parts, or a decode or parse error gives null.
     * The signature part is not examined.
     */
    public static JSONObject getTokenJson(String idToken) {
        if (idToken == null || idToken.isEmpty()) return null;
        try {
            String[] parts = idToken.split("\\.");
            if (parts.length < 2) return null;
            String payload = parts[1];
            // JWT parts use the URL-safe Base64 alphabet, in which '-' and '_' stand for '+' and
            // '/', so this flag is needed.
            byte[] decoded = Base64.decode(payload, Base64.URL_SAFE);
            String jsonString = new String(decoded, StandardCharsets.UTF_8);
            return new JSONObject(jsonString);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
