// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException (Firebase Auth, not served
// by Maven here): the e-mail already belongs to an account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends Exception {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
