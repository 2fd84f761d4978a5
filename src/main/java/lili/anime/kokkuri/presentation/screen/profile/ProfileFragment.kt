/*
 * Shows the signed-in user's profile page: the email from the presenter's user, and a name that
 * the presenter delivers through a ProfileNameListener after getUserName. Every presenter call
 * goes through a cast of the host activity to ProfileActivity, so this fragment works only inside
 * that activity. profileName holds the last known name. An edit goes to the presenter only when
 * the name field loses focus or raises an editor action, and only if its text differs from
 * profileName. The buttons start a sync, a logout confirmation or a feedback dialog.
 */
package lili.anime.kokkuri.presentation.screen.profile

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.android.synthetic.main.fragment_profile.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.presentation.dialog.ReplyDialog
import lili.anime.kokkuri.presentation.dialog.SystemDialog
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel
import lili.anime.kokkuri.presentation.utils.Utils

class ProfileFragment: Fragment(), View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener {
    
    private var profileName: String = ""
    
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etEmail.setText((activity as ProfileActivity).presenter.user?.email)
        (activity as ProfileActivity).presenter.nameListener = object : ProfileNameListener {
            override fun updateName(nameProfile: String) {
                // Storing the delivered name keeps the focus and editor handlers from sending it
                // back as if it were an edit.
                profileName = nameProfile
                etName.setText(profileName)
            }
        }

        (activity as ProfileActivity).presenter.getUserName()


        sendReply.setOnClickListener(this)
        sync.setOnClickListener(this)
        logout.setOnClickListener(this)

        etName.onFocusChangeListener = this
        etName.setOnEditorActionListener(this)

    }

    override fun onClick(v: View?) {
        when(v?.id) {
            R.id.sync -> startSync()
            R.id.logout -> showLogoutDialog()
            R.id.sendReply -> showReplyDialog(v.context)
        }
    }

    private fun showReplyDialog(context: Context) {
        val listener = object : ReplyDialog.ReplyListener {
            override fun send(sendReplyRequest: SendReplyRequest) {
                (activity as ProfileActivity).presenter.sendReply(sendReplyRequest)
            }
        }
        val text = "From profile: ${etEmail.text} ${etName.text}"
        val title = getString(R.string.send_reply_profile)
        val replyDialog = ReplyDialog(context, listener, text, title)
        replyDialog.show()
    }

    private fun startSync() {
        (activity as ProfileActivity).presenter.syncProfile()
    }

    private fun showLogoutDialog() {
        val activity = activity as ProfileActivity
        // The confirmation appears only if the presenter has a user; otherwise the click does
        // nothing.
        activity.presenter.user?.let {
            val systemDialog = SystemDialog(activity, getString(R.string.exit_approve), "Выйти", "Отменить")
            systemDialog.setOnDialogRightClickListener(object : SystemDialog.OnDialogClickListener {
                // Confirming signs out, then rebuilds the pager for the signed-out state (AUTH,
                // REGISTER), which drops this page.
                override fun onClick() {
                    (this@ProfileFragment.activity as ProfileActivity).presenter.signOut()
                    (this@ProfileFragment.activity as ProfileActivity).updateUI(null)
                }

            })
            systemDialog.show()
        }
    }

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        if (!hasFocus) {
            when (v?.id) {
                R.id.etName -> {
                    val nameValue = etName.text.toString()
                    // If the loaded name is "Ann" and the field is left as "Ann", nothing is sent.
                    // Changing it to "Anna" sends one update and sets profileName to "Anna".
                    if (nameValue != profileName) {
                        profileName = nameValue
                        (activity as ProfileActivity).presenter.updateUserName(UserModel(etName.text.toString(), "", ""))
                    }
                }
            }
        }
    }

    /**
     * Handles every actionId alike. It uses the same comparison as onFocusChange, so whichever
     * fires first sends the change and the other finds the texts equal.
     */
    override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

        when (v?.id) {
            R.id.etName -> {
                val nameValue = etName.text.toString()
                if (nameValue != profileName) {
                    profileName = nameValue
                    (activity as ProfileActivity).presenter.updateUserName(UserModel(etName.text.toString(), "", ""))
                }
            }
        }

        Utils.hideKeyboard(activity as ProfileActivity)

        // Returning true marks the action as consumed.
        return true
    }
}
