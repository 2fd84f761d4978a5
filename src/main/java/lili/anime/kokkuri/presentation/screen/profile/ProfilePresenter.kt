/*
 * Runs the profile screen's account flows: creating or signing in to a Firebase account by email
 * or Google, registering the profile with the app's backend repository, and syncing it from the
 * cloud. Email sign-up goes authUser, then createUser, then syncProfile; when the account already
 * exists, authUser falls back to loginByEmail, which goes straight to syncProfile. Backend calls
 * run on the io scheduler and deliver results on the Android main thread, where the view and
 * loader are updated. The flows share the auth instance, the user field, the locally cached name
 * and mail, and the synchStart flag.
 */
package lili.anime.kokkuri.presentation.screen.profile

import android.util.Log

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.api.model.ProfileRequest
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.data.preferences.LocalData
import lili.anime.kokkuri.presentation.application.App
import lili.anime.kokkuri.presentation.screen.base.BasePresenter
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel
import lili.anime.kokkuri.presentation.utils.Utils

class ProfilePresenter : BasePresenter<ProfileView>() {

    var auth: FirebaseAuth = FirebaseAuth.getInstance()
    /**
     * Read once at construction and reassigned only in the sign-in success callbacks; the backend
     * methods read auth.currentUser directly instead.
     */
    var user: FirebaseUser? = auth.currentUser
    /**
     * Optional receiver of the cached name; while it is null, name updates are dropped by the safe
     * calls.
     */
    var nameListener: ProfileNameListener? = null
    /**
     * Holds the cached name and mail; the presenter writes them before or after sign-in so that
     * syncProfile and getUserName can push the name from here.
     */
    private val localData = LocalData(App.instance)
    /**
     * Set true when syncProfile starts and cleared in both its success and error handlers.
     */
    var synchStart: Boolean = false

    /**
     * fromAuth only chooses the dialog title on failure. A collision exception means the email is
     * already registered, so the same email and password are retried as a sign-in.
     */
    fun authUser(model: UserModel, fromAuth: Boolean) {
        mView.showLoader(true)
        auth.createUserWithEmailAndPassword(model.userEmail, model.userPassword)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    user = auth.currentUser
                    createUser(model)
                    mView.updateUI(user, model)
                } else {
                    when (task.exception) {
                        // The account already exists, so sign in with the same credentials instead
                        is FirebaseAuthUserCollisionException -> loginByEmail(model, fromAuth)
                        else -> {
                            // The dialog and log happen only when the exception carries a message;
                            // the loader is hidden either way.
                            task.exception?.message?.let { showAuthErrorMessage(it, fromAuth)
                                Log.e(
                                    "-=====>>>",
                                    "Authentication Failed: ${task.exception?.message}"
                                )
                            }
                            mView.showLoader(false)
                        }
                    }
                }
            }
    }

    /**
     * Unlike sign-up, this never calls createUser; it caches the model's name and mail and hands
     * the loader over to syncProfile.
     */
    private fun loginByEmail(model: UserModel, fromAuth: Boolean) {
        auth.signInWithEmailAndPassword(model.userEmail, model.userPassword).addOnCompleteListener { task ->
            if (task.isSuccessful) {
                user = auth.currentUser
                localData.userName = model.userName
                localData.userMail = model.userEmail
                mView.updateUI(user, model)
                mView.showLoader(true)
                syncProfile()
            } else {
                mView.showLoader(false)
                task.exception?.message?.let { showAuthErrorMessage(it, fromAuth)
                    Log.e(
                        "-=====>>>",
                        "Authentication Failed: ${task.exception?.message}"
                    )}
                mView.showLoader(false)
            }
        }
    }

    /**
     * The first substring match on the Firebase error text wins. For example, "The password is
     * invalid or the user does not have a password." with fromAuth false shows auth_error_title
     * with the password-invalid body; any unmatched text gets the message-sent error body.
     */
    private fun showAuthErrorMessage(errorMessage: String, fromAuth: Boolean) {
        when {
            errorMessage.contains ("user exists") -> if(fromAuth) mView.showMessage(R.string.auth_error_something_wrong, R.string.auth_error_user_exist, R.string.error_button)
            else mView.showMessage(R.string.auth_error_title, R.string.auth_error_user_exist, R.string.error_button)
            errorMessage.contains ("The password is invalid or the user does not have a password") -> if(fromAuth) mView.showMessage(R.string.auth_error_something_wrong,
                R.string.auth_error_password_is_invalid_with_google, R.string.error_button)
            else mView.showMessage(R.string.auth_error_title, R.string.auth_error_password_is_invalid_with_google, R.string.error_button)
            else -> if(fromAuth) mView.showMessage(R.string.auth_error_something_wrong, R.string.auth_message_sent_error, R.string.error_button)
            else mView.showMessage(R.string.auth_error_title, R.string.auth_message_sent_error, R.string.error_button)



        }

    }

    fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        // The account's ID token becomes a Firebase credential, with null passed as the access
        // token.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        auth.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    user = auth.currentUser
                    mView.updateUI(user, null)
                    // The profile is registered from Firebase's display name and email, with
                    // fallbacks when either is null and an empty password.
                    createUser(UserModel(user?.displayName ?: "ОЯШ", user?.email ?: "Google Account", ""))

                } else {
                    // If sign in fails, display a message to the user.
                    task.exception?.message?.let {
                        // Same substring checks as showAuthErrorMessage, but with one-argument
                        // messages; this branch never hides the loader.
                        when {
                            it.contains("user exists") -> mView.showMessage(R.string.auth_error_user_exist)
                            it.contains("The password is invalid or the user does not have a password") -> mView.showMessage(
                                R.string.auth_error_password_is_invalid
                            )
                            else -> mView.showMessage(R.string.auth_error_something_wrong)
                        }
                        Log.e("-=====>>>", "Authentication Failed: ${task.exception?.message}")
                    }
                }
            }
    }

    /**
     * Returns without side effects when nobody is signed in. The email comes from the Firebase
     * user, not the model, and falls back to "empty". The name is cached locally before the
     * request, so it is stored even if registration fails.
     */
    fun createUser(model: UserModel?) {
        val user: FirebaseUser? = auth.currentUser
        val email = user?.email ?: "empty"
        val userId = user?.uid ?: return
        mView.showLoader(true)
        localData.userName = model?.userName ?: "ОЯШ"
        localData.userMail = email
        val request = ProfileRequest()
        request.userId = userId
        request.userEmail = email
        request.userName = model?.userName ?: "ОЯШ"

        App.userProfileRepo.registerUser(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe( {
                // On success, syncProfile takes over the loader.
                syncProfile()
            },
                {error ->
                    val messageError = Utils.tryGetErrorMessage(error)
                    // 409: the profile is already registered, so just sync it
                    if(messageError?.code == 409) syncProfile()
                    else mView.showLoader(false)
                    // The dialog can still appear after a 409 unless the message contains "user
                    // exists"; with a null error message nothing is shown or logged.
                    messageError?.let {
                        it.message?.let { errorMsg ->
                            if(!errorMsg.contains("user exists")) mView.showMessage(R.string.auth_error_auth)
                            Log.e("-=====>>>", "Ошибка регистрации: ${it.message}")
                        }
                    }
                })
    }

    /**
     * The new name is cached locally before the request, so the local name changes even when the
     * backend update fails. Only the id and the name are sent.
     */
    fun updateUserName(model: UserModel) {
        val user: FirebaseUser? = auth.currentUser
        val userId = user?.uid ?: return
        mView.showLoader(true)
        localData.userName = model.userName
        val request = ProfileRequest()
        request.userId = userId
        request.userName = model.userName
        App.userProfileRepo.updateUser(request)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError { mView.showLoader(false) }
            .subscribe({
                mView.showLoader(false)
            },
                { error ->
                    val messageError = Utils.tryGetErrorMessage(error)
                    mView.showLoader(false)
                    Log.e("--===>>", messageError?.message ?: "Ошибка обновления")
                    mView.showMessage(R.string.auth_error_updating)
                })

    }

    /**
     * Makes no network call; it pushes the cached name only when a Firebase user is signed in.
     */
    fun getUserName() {
        val user: FirebaseUser? = auth.currentUser
        user?.uid ?: return
        nameListener?.updateName(localData.userName)
    }

    fun syncProfile() {
        synchStart = true
        val user: FirebaseUser? = auth.currentUser
        val userId = user?.uid ?: return
        // The same Firebase uid identifies the profile in the cloud sync.
        mView.showLoader(true)
        App.userProfileRepo.syncWithCloud(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // The name is read from localData only after the sync completes, so the listener
                // gets whatever is stored at that moment.
                nameListener?.updateName(localData.userName)
                mView.showLoader(false)
                synchStart = false
            },
                { error ->
                    mView.showLoader(false)
                    synchStart = false
                    val messageError = Utils.tryGetErrorMessage(error)
                    Log.e(
                        "--===>>",
                        messageError?.message ?: "Ошибка синхронизации: ${error.message}"
                    )
                    mView.showMessage(R.string.auth_error_sync)
                    Log.e(
                        "--===>>",
                        error.message.toString()
                    )
                })

    }

    /**
     * Runs synchronously: Firebase sign-out and then clearing of the locally stored profile, all
     * within one loader show and hide.
     */
    fun signOut() {
        mView.showLoader(true)
        auth.signOut()
        App.databaseAccess.clearLocalProfile()
        mView.showLoader(false)

    }

    fun sendPasswordResetEmail(email: String) {
        auth.sendPasswordResetEmail(email)
            .addOnCompleteListener { task ->
                if (task.isSuccessful)  mView.showMessage(R.string.auth_message_sent,
                    R.string.auth_message_sent_check_mail, R.string.ok_button)
                else {
                    // Failures are only logged; the user sees no message.
                    Log.e("-=====>>>", " ${task.exception?.message}")
                }
            }
    }

    /**
     * Messages come from the doOnError and doOnComplete side effects. The empty error lambda in
     * subscribe stops RxJava from routing the error to its global handler.
     */
    fun sendReply(reply: SendReplyRequest) {
        App.restApi.sendReply(reply)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnError {
                Log.e("-=====>>>", " ${it.message}")
                mView.showMessage(R.string.auth_message_sent_error)}
            .doOnComplete{ mView.showMessage(R.string.auth_message_sent, R.string.auth_message_sent_will_check, R.string.ok_button)}
            .subscribe({}, {})
    }

}
