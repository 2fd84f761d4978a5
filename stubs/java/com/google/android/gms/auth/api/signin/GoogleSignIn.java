// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Sign-In, a live service).
// The sign-in result intent carries the chosen account as extras: EXTRA_EMAIL (needed) and
// EXTRA_DISPLAY_NAME (may be absent). getSignedInAccountFromIntent turns them into an account whose
// ID token the Firebase Auth stand-in reads.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    public static final String EXTRA_EMAIL = "googleSignInAccount.email";
    public static final String EXTRA_DISPLAY_NAME = "googleSignInAccount.displayName";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** Fails with ApiException when the intent is null or names no account (sign-in cancelled). */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new ApiException(
                    new Status(CommonStatusCodes.CANCELED, "Sign-in returned no account")));
        }
        String name = data.getStringExtra(EXTRA_DISPLAY_NAME);
        String idToken = "email=" + Uri.encode(email) + (name == null ? "" : "&name=" + Uri.encode(name));
        return Tasks.forResult(new GoogleSignInAccount(idToken));
    }
}
