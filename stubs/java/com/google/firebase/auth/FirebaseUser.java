// Stand-in for com.google.firebase.auth.FirebaseUser (Firebase Auth, not served by Maven here): an
// account kept by the FirebaseAuth stand-in.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private final String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Null for e-mail/password accounts. */
    public String getDisplayName() {
        return displayName;
    }
}
