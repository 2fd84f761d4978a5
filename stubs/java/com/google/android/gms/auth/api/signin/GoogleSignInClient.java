// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInClient (Google Sign-In, a live
// service): gives the intent that starts a sign-in.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    /**
     * An intent with action GoogleSignIn.ACTION_SIGN_IN and the options as extras. No activity on
     * this host answers it: the result intent (see GoogleSignIn) is handed back by the caller.
     */
    public Intent getSignInIntent() {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.requestEmail);
    }
}
