/*
 * Collects a feedback message with a name and email, validates them, and passes a SendReplyRequest
 * to the caller's ReplyListener. On create it prefills name and email from LocalData and makes any
 * edit to email or message clear both error hints. It also builds a header of fromString plus OS
 * and device details. The send button shows the first failing check's error on its field, and only
 * when all checks pass does it call send and close. Back and outside taps are disabled, so only
 * the two buttons close the dialog.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.google.android.material.textfield.TextInputLayout

import java.util.regex.Pattern

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.api.model.SendReplyRequest
import lili.anime.kokkuri.data.preferences.LocalData

class ReplyDialog(
    context: Context,
    private val replyListener: ReplyListener,
    private val fromString: String,
    private val title: String? = null
) : Dialog(context) {

    interface ReplyListener {
        fun send(sendReplyRequest: SendReplyRequest)
    }

    /**
     * Created in onCreate; reading it before then throws.
     */
    private lateinit var localData: LocalData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_send_reply)
        setCancelable(false)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        localData = LocalData(context)

        title?.let { findViewById<TextView>(R.id.caption).text = title }
        val message = findViewById<AppCompatEditText>(R.id.message)
        message.imeOptions = EditorInfo.IME_ACTION_DONE
        message.setRawInputType(InputType.TYPE_CLASS_TEXT)

        val name = findViewById<AppCompatEditText>(R.id.name)
        name.setText(localData.userName)
        val email = findViewById<AppCompatEditText>(R.id.email)
        email.setText(localData.userMail)

        email.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Both errors are cleared because the previous send attempt may have flagged
                // either field.
                findViewById<TextInputLayout>(R.id.tiEmail).error = null
                findViewById<TextInputLayout>(R.id.tiMessage).error = null
            }
        })

        message.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                findViewById<TextInputLayout>(R.id.tiEmail).error = null
                findViewById<TextInputLayout>(R.id.tiMessage).error = null
            }
        })

        message.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // This returns true for every action, so every editor action counts as handled,
                // not only Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(message.windowToken, 0)
                }
                return true
            }
        })

        // The header is built once per onCreate and goes into the request's first field:
        // fromString followed by four lines of build and device details.
        val info =
            fromString + "\n" +
                    "\u0412\u0435\u0440\u0441\u0438\u044f \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f: 21.0 (21)\n" +
                    "\u0412\u0435\u0440\u0441\u0438\u044f \u041e\u0421: Android ${Build.VERSION.RELEASE} (${Build.VERSION.SDK_INT})\n" +
                    "\u041f\u0440\u043e\u0438\u0437\u0432\u043e\u0434\u0438\u0442\u0435\u043b\u044c: ${Build.MANUFACTURER}\n" +
                    "\u041c\u043e\u0434\u0435\u043b\u044c \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430: ${Build.MODEL}"

        findViewById<Button>(R.id.send).setOnClickListener {
            // The checks run in order and stop at the first failure, so one error shows per tap; a
            // blank message is reported even when the email is also wrong.
            if (message.text.toString().isBlank()) findViewById<TextInputLayout>(R.id.tiMessage).error =
                context.getString(
                    R.string.reply_enter_message
                )
            else if (email.text.toString().isBlank()) findViewById<TextInputLayout>(R.id.tiEmail).error =
                context.getString(
                    R.string.reply_enter_email
                )
            else if (!isEmailFormatValid(email.text.toString())) findViewById<TextInputLayout>(R.id.tiEmail).error =
                context.getString(
                    R.string.enter_email_error
                )
            else {
                replyListener.send(
                    SendReplyRequest(
                        info,
                        "${name.text}: ${email.text}",
                        message.text.toString()
                    )
                )
                dismiss()
            }
        }

        findViewById<Button>(R.id.cancel).setOnClickListener {
            dismiss()
        }
    }

    /**
     * Accepts only a non-blank address of at least six characters that has exactly one '@' and
     * some '.', matches the pattern, and has at least two characters after its last dot.
     */
    private fun isEmailFormatValid(email: String?): Boolean {
        return if (email.isNullOrBlank()) false
        else {
            if (email.length < 6 || !email.contains('@') || !email.contains('.')) {
                false
            } else {
                // This counts the '@' characters; the contains check above already guarantees at
                // least one.
                var atCount = 0
                for (i in email.indices) {
                    val isPos = email[i] == '@'
                    if (isPos) atCount++
                }
                if (atCount > 1) {
                    false
                } else if (!Pattern.compile("[a-zA-Z0-9а-яА-Я]+[\\w\u0430-\u044F\u0410-\u042F#%&!\$+^_={|}?*`~.\'/\\-]*@[\\w\u0430-\u044F\u0410-\u042F\\-]+(\\.[\\w\u0430-\u044F\u0410-\u042F]+[\\w\u0430-\u044F\u0410-\u042F\\-]+)+").matcher(email).matches()) {
                    false
                } else { //check domain
                    email.length - email.lastIndexOf('.') >= 3
                }
            }
        }
    }
}
