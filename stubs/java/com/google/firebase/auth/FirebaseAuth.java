// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth, not served by Maven here). It
// keeps the accounts on this machine, in memory for the whole process: e-mail/password accounts and
// Google accounts (made on first sign-in from the Google ID token, see the GoogleSignIn stand-in). An
// e-mail has one account; a Google account has no password. Results come as completed Tasks of the
// served play-services-tasks, whose listeners run on the main looper.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    static final String USER_EXISTS = "A user exists with this email address already.";
    static final String WRONG_PASSWORD = "The password is invalid or the user does not have a password.";
    static final String NO_USER = "There is no user with this email address.";
    static final String BAD_CREDENTIAL = "The supplied Google ID token is malformed.";

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Creates the account and signs it in. */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (accounts.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException(USER_EXISTS));
        }
        Account account = new Account(newUser(email, null), password);
        accounts.put(email, account);
        return signedIn(account);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Account account = accounts.get(email);
        if (account == null) {
            return Tasks.forException(new Exception(NO_USER));
        }
        if (account.password == null || !account.password.equals(password)) {
            return Tasks.forException(new Exception(WRONG_PASSWORD));
        }
        return signedIn(account);
    }

    /** Signs in the Google account the ID token names, creating it on its first sign-in. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = null;
        String name = null;
        if (credential.idToken != null) {
            for (String part : credential.idToken.split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) continue;
                String value = Uri.decode(part.substring(eq + 1));
                if (part.startsWith("email=")) email = value;
                if (part.startsWith("name=")) name = value;
            }
        }
        if (email == null || email.isEmpty()) {
            return Tasks.forException(new Exception(BAD_CREDENTIAL));
        }
        Account account = accounts.get(email);
        if (account == null) {
            account = new Account(newUser(email, name), null);
            accounts.put(email, account);
        } else if (account.password != null) {
            // The e-mail is taken by an e-mail/password account.
            return Tasks.forException(new FirebaseAuthUserCollisionException(USER_EXISTS));
        }
        return signedIn(account);
    }

    /** There is no mail server here: succeeds for a known account, else fails. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(new Exception(NO_USER));
        }
        return Tasks.forResult(null);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static FirebaseUser newUser(String email, String displayName) {
        String uid = UUID.randomUUID().toString().replace("-", "").substring(0, 28);
        return new FirebaseUser(uid, email, displayName);
    }

    private Task<AuthResult> signedIn(Account account) {
        currentUser = account.user;
        return Tasks.forResult(new AuthResult() {
        });
    }

    private static final class Account {
        final FirebaseUser user;
        final String password;

        Account(FirebaseUser user, String password) {
            this.user = user;
            this.password = password;
        }
    }
}
