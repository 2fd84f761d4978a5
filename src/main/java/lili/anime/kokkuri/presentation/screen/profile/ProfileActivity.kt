/*
 * Runs the profile screen, a tabbed pager whose pages depend on whether FirebaseAuth has a
 * signed-in user, and handles Google sign-in. onCreate gives the presenter this activity as its
 * view, takes the presenter's FirebaseAuth and builds the Google sign-in options; onStart then
 * reads the current user and builds the pages through updateUI. signIn starts Google's sign-in
 * activity, and its result comes back in onActivityResult, which passes the account to the
 * presenter. The hosted fragments reach the presenter through the public presenter field.
 */
package lili.anime.kokkuri.presentation.screen.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.android.synthetic.main.activity_profile.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.dialog.InfoErrorDialog
import lili.anime.kokkuri.presentation.screen.base.BaseActivity
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel
import lili.anime.kokkuri.presentation.utils.setVisible

/**
 * Links the launch in signIn to its result in onActivityResult; both must use this same code.
 */
const val RC_SIGN_IN = 6126

class ProfileActivity: BaseActivity(), ProfileView, View.OnClickListener {

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, ProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

    private lateinit var auth : FirebaseAuth
    private lateinit var gso: GoogleSignInOptions

    /**
     * Public so the pager's fragments can cast their activity and call the presenter; one instance
     * exists per activity instance.
     */
    var presenter: ProfilePresenter = ProfilePresenter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        presenter.setView(this)

        // onStart reads auth.currentUser, so this must be assigned here, before onStart runs, or
        // the lateinit read would throw.
        auth = presenter.auth

        // signIn builds its client from these options, so they must exist before any fragment
        // calls signIn.
        gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.release_default_client_id))
                .requestEmail()
                .build()

        back.setOnClickListener(this)

        tvLoader2.setText(R.string.loader_3)

    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The loader is shown first; only the failure branch hides it here, so on success it
            // stays visible.
            showLoader(true)
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)
                // A null account skips the presenter call and leaves the loader visible.
                account?.let { presenter.firebaseAuthWithGoogle(it) }
            } catch (e: ApiException) {
                // Google Sign In failed, update UI appropriately
                showMessage(R.string.auth_error_something_wrong)
                Log.e("-=====>>>", "Authentication Failed: " + task.exception?.message)
                showLoader(false)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the activity becomes visible, so the pages are rebuilt for whoever is
        // signed in at that moment.
        val currentUser = auth.currentUser
        updateUI(currentUser)
    }

    /**
     * With no user the pager holds AUTH then REGISTER; with a user it holds only PROFILE. Each
     * call installs a new adapter and re-binds the tabs; userModel is not used here.
     */
    override fun updateUI(user: FirebaseUser?, userModel: UserModel?) {
        val fm = supportFragmentManager
        val fragments = when(user) {
            null -> listOf(ProfileFragments.AUTH, ProfileFragments.REGISTER)
            else -> listOf(ProfileFragments.PROFILE)
        }
        val pagerAdapter = ProfilePagerAdapter(fm, fragments)
        container.adapter = pagerAdapter
        tlTabs.setupWithViewPager(container)
    }

    fun signIn() {
        val signInIntent : Intent = GoogleSignIn.getClient(this, gso).signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun showMessage(messageId: Int) {
        // The one-argument form passes null as the dialog title.
        val dialog = InfoErrorDialog(context, null, getString(messageId))
        dialog.show()
    }

    override fun showMessage(titleId: Int, messageId: Int, buttonTextId: Int) {
        val dialog = InfoErrorDialog(context, getString(titleId), getString(messageId), getString(buttonTextId))
        dialog.show()
    }

    override fun showLoader(show: Boolean) {
        loader.setVisible(show)
    }

    override fun onDestroy() {
        // Presenter subscriptions are cleared before the base teardown runs.
        presenter.clearSubscriptions()
        super.onDestroy()
    }

}
