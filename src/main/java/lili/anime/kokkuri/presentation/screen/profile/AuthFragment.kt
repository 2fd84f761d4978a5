/*
 * Shows the email and password login form and checks the input locally. Valid input goes to the
 * presenter of the host ProfileActivity, and Google sign-in is started through that same activity.
 * All three buttons report to one onClick, which dispatches by view id. Each field clears its own
 * error when its text changes. The host must be a ProfileActivity, or the cast throws
 * ClassCastException.
 */
package lili.anime.kokkuri.presentation.screen.profile

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.regex.Pattern
import kotlinx.android.synthetic.main.fragment_auth.*
import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.screen.profile.model.UserModel
import androidx.fragment.app.Fragment

class AuthFragment : Fragment(), View.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is the listener for all three buttons, so any new button also needs a
        // branch in onClick.
        login.setOnClickListener(this)
        forgetPassword.setOnClickListener(this)
        loginGoogle.setOnClickListener(this)
        etEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Any edit removes the old message, so it does not stay on screen after the user
                // corrects the field.
                tiEmail.error = null
            }
        })
        etPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                tiPassword.error = null
            }
        })
    }

    override fun onClick(v: View?) {
        // A null view or an unknown id falls through and does nothing.
        when (v?.id) {
            R.id.login -> login()
            R.id.forgetPassword -> sendPassword()
            R.id.loginGoogle -> loginGoogle()
        }
    }

    private fun sendPassword() {
        when {
            // A reset needs only the email, so any password error is cleared here as well.
            etEmail.text.toString().isEmpty() -> {
                tiEmail.error = getString(R.string.enter_email)
                tiPassword.error = null
            }
            // The format check runs only after the empty check, so an empty field gets the
            // enter-email message instead of the format one.
            !isEmailFormatValid(etEmail.text.toString()) -> tiEmail.error =
                getString(R.string.enter_email_error)
            else -> {
                (activity as ProfileActivity).presenter.sendPasswordResetEmail(etEmail.text.toString())
            }
        }
    }

    private fun loginGoogle() {
        (activity as ProfileActivity).signIn()
    }

    private fun login() {
        when {
            // When both fields are filled, the input is sent at once, with no format or length
            // check. The empty name and the true flag go to authUser unchanged.
            etEmail.text.toString().isNotEmpty() && etPassword.text.toString().isNotEmpty() -> {
                (activity as ProfileActivity).presenter.authUser(UserModel("",
                    etEmail.text.toString(),
                    etPassword.text.toString()), true)
            }
            etEmail.text.toString().isEmpty() -> {
                tiEmail.error = getString(R.string.enter_email)
                tiPassword.error = null
            }
            else -> {
                // The else branch is reached only with a filled email and an empty password. Both
                // checks hold, and the later enter-password message is the one left shown.
                if (etPassword.text.toString().length < 6) tiPassword.error =
                    getString(R.string.enter_password_error)
                if (etPassword.text.toString().isEmpty()) tiPassword.error =
                    getString(R.string.enter_password)
            }
        }
    }

    /**
     * Функция валидации формата электронной почты.
     */
    private fun isEmailFormatValid(email: String) =
        when {
            email.isBlank() -> false // поле пустое, возвращаем false
            email.length < 6 -> false // минимальная длина для адреса 6 символов
            !email.contains('@') -> false // нет "собачки" возвращаем false
            !email.contains('.') -> false // нет точки возвращаем false
            email.count{ it == '@' } > 1 -> false // "собачка" больше одного раза возвращаем false
            !Pattern.compile("[a-zA-Z0-9\u0430-\u044f\u0410-\u042f]+[\\w\u0430-\u044f\u0410-\u042f#%&!\$+^_={|}?*`~.'/\\-]*@[\\w\u0430-\u044f\u0410-\u042f\\-]+(\\.[\\w\u0430-\u044f\u0410-\u042f]+[\\w\u0430-\u044f\u0410-\u042f\\-]+)+")
                .matcher(email).matches() -> false // проверяем совпадение по паттерну (регулярным выражением)
            email.length - email.lastIndexOf('.') < 3 -> false // доменная зона не может быть короче двух символов не считая точки
            else -> true // все проверки пройдены - true
        }
}
