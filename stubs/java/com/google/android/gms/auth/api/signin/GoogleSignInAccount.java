// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Sign-In, a live
// service): the signed-in Google account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /** In this stand-in the token names the account: "email=<e-mail>&name=<display name>", Uri-encoded. */
    public String getIdToken() {
        return idToken;
    }
}
