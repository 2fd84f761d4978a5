/*
 * Shows a registration form, checks the email and password locally and passes a valid entry to the
 * hosting activity's presenter. Clicks on the login and Google views both go through onClick; the
 * Google path hands off to the activity's signIn. Check failures appear as errors on the
 * TextInputLayouts, and typing in either field clears both errors so an old message goes away once
 * the user edits. Each action casts the activity to ProfileActivity.
 */
package lili.anime.kokkuri.presentation.screen.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

import java.util.regex.Pattern

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel

class RegisterFragment : Fragment(), View.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_reg, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment itself listens to both views, and onClick tells them apart by view id.
        requireView().findViewById<LinearLayout>(R.id.login).setOnClickListener(this)
        requireView().findViewById<ConstraintLayout>(R.id.loginGoogle).setOnClickListener(this)
        requireView().findViewById<AppCompatEditText>(R.id.etEmail)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Editing the email clears the errors on both fields, because an earlier submit
                // may have set either one.
                override fun afterTextChanged(s: Editable) {
                    requireView().findViewById<TextInputLayout>(R.id.tiEmail).error = null
                    requireView().findViewById<TextInputLayout>(R.id.tiPassword).error = null
                }
            })
        requireView().findViewById<AppCompatEditText>(R.id.etPassword)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
                // Does the same as the email watcher, so editing the password also clears both
                // errors.
                override fun afterTextChanged(s: Editable) {
                    requireView().findViewById<TextInputLayout>(R.id.tiEmail).error = null
                    requireView().findViewById<TextInputLayout>(R.id.tiPassword).error = null
                }
            })
    }

    override fun onClick(v: View?) {
        // Other ids do nothing, and a null view gives a null id that matches no branch.
        when (v?.id) {
            R.id.login -> login()
            R.id.loginGoogle -> googleLogin()
        }
    }

    private fun googleLogin() {
        (activity as ProfileActivity).signIn()
    }

    private fun login() {
        // This is computed even for a blank email, but the blank branch below is tested first and
        // wins.
        val isEmailValid = isEmailFormatValid(requireView().findViewById<AppCompatEditText>(R.id.etEmail).text.toString())
        // Branches are tested in order and the first failure stops the checks, so at most one
        // field shows an error. The email branches also clear the password error, while the
        // password branches leave the email error as it is.
        when {
            requireView().findViewById<AppCompatEditText>(R.id.etEmail).text.toString()
                .isBlank() -> {
                requireView().findViewById<TextInputLayout>(R.id.tiEmail).error =
                    resources.getString(R.string.enter_email)
                requireView().findViewById<TextInputLayout>(R.id.tiPassword).error = null
            }
            !isEmailValid -> {
                requireView().findViewById<TextInputLayout>(R.id.tiEmail).error =
                    resources.getString(R.string.enter_email_error)
                requireView().findViewById<TextInputLayout>(R.id.tiPassword).error = null
            }
            requireView().findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
                .isBlank() -> {
                requireView().findViewById<TextInputLayout>(R.id.tiPassword).error =
                    resources.getString(R.string.enter_password)
            }
            // Example: "abc12" has 5 characters and gets enter_password_error, while "abc123"
            // reaches the else branch.
            requireView().findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
                .length < 6 -> {
                requireView().findViewById<TextInputLayout>(R.id.tiPassword).error =
                    resources.getString(R.string.enter_password_error)
            }
            else -> {
                // fromAuth = false marks this as registration; the name is passed without any check
                // and may be empty.
                requireView().findViewById<TextInputLayout>(R.id.tiEmail).error = null
                requireView().findViewById<TextInputLayout>(R.id.tiPassword).error = null
                (activity as ProfileActivity).presenter.authUser(
                    UserModel(
                        requireView().findViewById<AppCompatEditText>(R.id.etName).text.toString(),
                        requireView().findViewById<AppCompatEditText>(R.id.etEmail).text.toString(),
                        requireView().findViewById<AppCompatEditText>(R.id.etPassword).text.toString()
                    ), fromAuth = false
                )
            }
        }
    }

    // Requires a single '@', a match of the address pattern and at least two characters after the last '.'
    private fun isEmailFormatValid(strEmail: String): Boolean {
        if (strEmail.isBlank()) return false
        // These quick checks run before the pattern: fewer than 6 characters, or no '@' or no '.',
        // fails at once.
        if (strEmail.length < 6 || !strEmail.contains('@') || !strEmail.contains('.')) return false
        val atCount = strEmail.indices.count { strEmail[it] == '@' }
        if (atCount > 1) return false
        // The pattern is compiled on every call, and matches() must cover the whole string. It
        // allows Latin and Cyrillic letters. The local part starts with a letter or digit, and the
        // domain needs at least one dotted label after the first.
        if (!Pattern.compile("[a-zA-Z0-9а-яА-Я]+[\\wа-яА-Я#%&!\$+^_={|}?*`~.'/\\-]*@[\\wа-яА-Я\\-]+(\\.[\\wа-яА-Я]+[\\wа-яА-Я\\-]+)+")
                .matcher(strEmail).matches()
        ) return false
        return strEmail.length - strEmail.lastIndexOf('.') >= 3
    }
}
