// Stand-in for com.google.firebase.auth.GoogleAuthProvider (Firebase Auth, not served by Maven here):
// wraps a Google ID token as a credential.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
