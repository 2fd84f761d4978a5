// Stand-in for com.google.firebase.auth.AuthResult (Firebase Auth, not served by Maven here): the
// result of a successful sign-in; the app reads the user from FirebaseAuth instead.
package com.google.firebase.auth;

public interface AuthResult {
}
