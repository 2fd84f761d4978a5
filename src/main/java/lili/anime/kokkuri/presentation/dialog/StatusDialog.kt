/*
 * Shows a full-width, centered list of watch statuses, marks the status given as selectedId, and
 * passes the status the user picks to OnStatusCheckedListener before closing. Setup runs in two
 * steps: first it marks the current status, then it attaches change listeners to the six
 * checkboxes and click listeners to their rows. Each of these handlers reports a
 * Constants.STATUS_* value and dismisses the dialog. The listener field is set through
 * setOnStatusCheckedListener and is read only when the user taps.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.utils.Constants

/**
 * A selectedId outside the six handled STATUS values leaves nothing marked, though every option
 * still works.
 */
class StatusDialog(context: Context, private val selectedId: Int) : Dialog(context) {
    /**
     * While this is null, picks still close the dialog without reporting.
     */
    private var mOnStatusCheckedListener: OnStatusCheckedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must precede setContentView, because Android refuses window feature requests after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_status)

        // Width fills the parent while height follows the dialog_status content.
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        // Highlight the currently selected status
        when (selectedId) {
            // At most one branch runs, so at most one status gets a ticked box and an
            // R.color.favorite label.
            Constants.STATUS_NOT_SELECTED ->
                findViewById<CheckBox>(R.id.cbNotSelected).also {
                    findViewById<TextView>(R.id.tvNotSelected).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.STATUS_WILL_WATCH ->
                findViewById<CheckBox>(R.id.cbWillWatch).also {
                    findViewById<TextView>(R.id.tvWillWatch).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.STATUS_NOW_WATCH ->
                findViewById<CheckBox>(R.id.cbWatch).also {
                    findViewById<TextView>(R.id.tvWatch).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.STATUS_WATCHED ->
                findViewById<CheckBox>(R.id.cbWatched).also {
                    findViewById<TextView>(R.id.tvWatched).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.STATUS_DROPPED ->
                findViewById<CheckBox>(R.id.cbDropped).also {
                    findViewById<TextView>(R.id.tvDropped).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.STATUS_WILL_NOT_WATCH ->
                findViewById<CheckBox>(R.id.cbWillNotWatch).also {
                    findViewById<TextView>(R.id.tvWillNotWatch).also { textView ->
                        setChecked(it, textView)
                    }
                }
        }

        // These are wired only after the marking above. If they were attached earlier, the
        // programmatic tick would fire onCheck for the current status and close the dialog at
        // once.
        findViewById<CheckBox>(R.id.cbNotSelected).setCheck(Constants.STATUS_NOT_SELECTED)
        findViewById<CheckBox>(R.id.cbWillWatch).setCheck(Constants.STATUS_WILL_WATCH)
        findViewById<CheckBox>(R.id.cbWatch).setCheck(Constants.STATUS_NOW_WATCH)
        findViewById<CheckBox>(R.id.cbWatched).setCheck(Constants.STATUS_WATCHED)
        findViewById<CheckBox>(R.id.cbDropped).setCheck(Constants.STATUS_DROPPED)
        findViewById<CheckBox>(R.id.cbWillNotWatch).setCheck(Constants.STATUS_WILL_NOT_WATCH)

        // A row click reports its status even when it is the current one.
        findViewById<LinearLayout>(R.id.llNotSelected).setListener(Constants.STATUS_NOT_SELECTED)
        findViewById<LinearLayout>(R.id.llWillWatch).setListener(Constants.STATUS_WILL_WATCH)
        findViewById<LinearLayout>(R.id.llWatch).setListener(Constants.STATUS_NOW_WATCH)
        findViewById<LinearLayout>(R.id.llWatched).setListener(Constants.STATUS_WATCHED)
        findViewById<LinearLayout>(R.id.llDropped).setListener(Constants.STATUS_DROPPED)
        findViewById<LinearLayout>(R.id.llWillNotWatch).setListener(Constants.STATUS_WILL_NOT_WATCH)
    }

    /**
     * Runs only during setup, before any change listener exists, so ticking here reports nothing.
     */
    private fun setChecked(checkBox: CheckBox, textView: TextView) {
        checkBox.isChecked = true
        textView.setTextColor(ContextCompat.getColor(checkBox.context, R.color.favorite))
    }

    /**
     * Any change closes the dialog, but only a tick reports statusId. Tapping the box that is
     * already ticked unticks it, so the dialog closes without passing on any status.
     */
    private fun CheckBox.setCheck(statusId: Int) {
        setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mOnStatusCheckedListener?.onCheck(statusId)
                dismiss()
            } else {
                dismiss()
            }
        }
    }

    private fun LinearLayout.setListener(selectedId: Int) {
        setOnClickListener {
            mOnStatusCheckedListener?.onCheck(selectedId)
            dismiss()
        }
    }

    /**
     * Replaces any earlier listener; it can be set before or after show(), because the handlers
     * read it at tap time.
     */
    fun setOnStatusCheckedListener(onStatusCheckedListener: OnStatusCheckedListener) {
        mOnStatusCheckedListener = onStatusCheckedListener
    }

    /**
     * statusId is one of the six Constants.STATUS_* values wired in onCreate.
     */
    interface OnStatusCheckedListener {
        fun onCheck(statusId: Int)
    }
}
