/*
 * Answers a get request only for a GetSignInWithGoogleOption, using the first com.google account.
 * Any other request, or having no such account, fails with NoCredentialException, and a failure
 * while building the token becomes GetCredentialUnknownException. Clearing always succeeds without
 * doing anything, and creating always fails.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executor;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for Google's sign-in service, as the Credential Manager provider that the app manifest
 * names. It signs in the device's first Google account: the ID token's claims are made here from
 * that account and signed with a key of this instance's own; nothing checks them against Google.
 */
public class GoogleSignInProvider implements CredentialProvider {
    public static final String ACCOUNT_TYPE = "com.google";
    /** The account's user data key that holds the display name. */
    public static final String KEY_DISPLAY_NAME = "displayName";

    private final Context context;
    private final byte[] signingKey = new byte[32];

    public GoogleSignInProvider(Context context) {
        this.context = context;
        new SecureRandom().nextBytes(signingKey);
    }

    @Override
    public boolean isAvailableOnDevice() {
        return true;
    }

    @Override
    public void onGetCredential(Context callerContext, GetCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
        for (CredentialOption option : request.getCredentialOptions()) {
            if (option instanceof GetSignInWithGoogleOption && accounts.length > 0) {
                Account account = accounts[0];
                String name = accountManager.getUserData(account, KEY_DISPLAY_NAME);
                try {
                    String token = idToken(account, name, ((GetSignInWithGoogleOption) option).getServerClientId());
                    GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                            .setId(account.name).setIdToken(token).setDisplayName(name).build();
                    executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
                } catch (Exception e) {
                    executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.toString())));
                }
                return;
            }
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
    }

    private String idToken(Account account, String name, String clientId) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // sub is a name-based UUID of the email, so the same account always gets the same sub,
        // unlike Google's own account ID; exp is one hour after iat.
        JSONObject claims = new JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("sub", UUID.nameUUIDFromBytes(account.name.getBytes(StandardCharsets.UTF_8)).toString())
                .put("email", account.name)
                .put("name", name)
                .put("aud", clientId)
                .put("iat", now)
                .put("exp", now + 3600);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(signingKey, "HmacSHA256"));
        return unsigned + "." + base64(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8)));
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal,
            Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }

    @Override
    public void onCreateCredential(Context callerContext, CreateCredentialRequest request,
            CancellationSignal cancellationSignal, Executor executor,
            CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(
                new CreateCredentialUnsupportedException("This service creates no credentials")));
    }
}
