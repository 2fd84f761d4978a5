/*
 * Shows a title-less, centered dialog sized to its content, with a message, a right button and an
 * optional left button. Callers register a listener for each button through the two setters. A tap
 * is routed by view id to the matching listener, and the dialog is then dismissed whether or not
 * that listener was set.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class SystemDialog(
    context: Context,
    private val message: String,
    private val btnRight: String,
    private val btnLeft: String?=null
) :
    Dialog(context), View.OnClickListener {

    /**
     * Both listeners stay null until their setter is called, and a null listener is skipped
     * silently.
     */
    private var mOnDialogRightClickListener: OnDialogClickListener? = null
    private var mOnDialogLeftClickListener: OnDialogClickListener? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because Android refuses window features once
        // content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_system)

        // The window size is set after the content view, so it applies to the window that now
        // holds the layout.
        getWindow()?.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        getWindow()?.setGravity(Gravity.CENTER)

        findViewById<TextView>(R.id.tvDialogMessage).text = message
        findViewById<TextView>(R.id.btnDialogRight).text = btnRight
        // Both null and "" hide the left button, so a one-button dialog only needs the right
        // label.
        if (btnLeft.isNullOrEmpty()) findViewById<TextView>(R.id.btnDialogLeft).hide()
        else {
            findViewById<TextView>(R.id.btnDialogLeft).text = btnLeft
            findViewById<TextView>(R.id.btnDialogLeft).show()
        }

        findViewById<TextView>(R.id.btnDialogLeft).setOnClickListener(this)
        findViewById<TextView>(R.id.btnDialogRight).setOnClickListener(this)

    }


    fun setOnDialogLeftClickListener(onDialogClickListener: OnDialogClickListener) {
        this.mOnDialogLeftClickListener = onDialogClickListener
    }
    fun setOnDialogRightClickListener(onDialogClickListener: OnDialogClickListener) {
        this.mOnDialogRightClickListener = onDialogClickListener
    }

    /**
     * A null view or an unknown id matches no branch and leaves the dialog open. On a known id,
     * the listener runs before dismiss, so it still sees the dialog as showing.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnDialogLeft -> {
                mOnDialogLeftClickListener?.onClick()
                dismiss()
            }
            R.id.btnDialogRight -> {
                mOnDialogRightClickListener?.onClick()
                dismiss()
            }
        }
    }


    interface OnDialogClickListener {
        fun onClick()
    }

}
