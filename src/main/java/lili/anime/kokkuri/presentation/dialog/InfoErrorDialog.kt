/*
 * Shows a full-width dialog at the bottom of the screen. Its title, message and first button label
 * can each be overridden, and a second button is optional. A null or empty text leaves the
 * layout's own text in place, and the second button is shown only when its label is non-empty.
 * Each button calls its listener if one has been set, then closes the dialog.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class InfoErrorDialog(
    context: Context,
    private var title: String? = null,
    private var message: String? = null,
    private var btnText: String? = null,
    private var btnSecondText: String? = null
) : Dialog(context) {

    interface OnDialogClickListener {
        fun onClick()
    }

    /**
     * The listeners are read only when a button is tapped, so they can be set after the dialog is
     * shown.
     */
    private var mOnDialogFirstClickListener: OnDialogClickListener? = null
    private var mOnDialogSecondClickListener: OnDialogClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_info_error)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)

        title?.let {
            if (!it.isNullOrEmpty())
                findViewById<TextView>(R.id.tvTitle).text = it
        }
        message?.let {
            if (!it.isNullOrEmpty())
                findViewById<TextView>(R.id.tvMessage).text = it
        }
        btnText?.let {
            if (!it.isNullOrEmpty())
                findViewById<Button>(R.id.btnDialog).text = it
        }
        // This uses plain let rather than ?.let, so a null label still reaches the check below and
        // hides the button.
        btnSecondText.let {
            if (it.isNullOrEmpty()) {
                findViewById<Button>(R.id.btnDialogSecond).hide()
            } else {
                findViewById<Button>(R.id.btnDialogSecond).text = it
                findViewById<Button>(R.id.btnDialogSecond).show()
            }
        }

        findViewById<Button>(R.id.btnDialog).setOnClickListener {
            // With no listener the button only dismisses; with one, the listener runs first and
            // then the dialog closes.
            if (mOnDialogFirstClickListener == null) this@InfoErrorDialog.dismiss()
            else {
                mOnDialogFirstClickListener?.onClick()
                this@InfoErrorDialog.dismiss()
            }
        }

        findViewById<Button>(R.id.btnDialogSecond).setOnClickListener {
            if (mOnDialogSecondClickListener == null) this@InfoErrorDialog.dismiss()
            else {
                mOnDialogSecondClickListener?.onClick()
                this@InfoErrorDialog.dismiss()
            }
        }
    }

    fun setOnDialogFirstClickListener(onDialogClickListener: OnDialogClickListener) {
        this.mOnDialogFirstClickListener = onDialogClickListener
    }

    fun setOnDialogSecondClickListener(onDialogClickListener: OnDialogClickListener) {
        this.mOnDialogSecondClickListener = onDialogClickListener
    }
}
