/*
 * Shows a centered list of sort options, marks the option given as sortTypeId, and passes the
 * option the user picks to OnSortCheckedListener before closing itself. The caller builds it with
 * the current sort type and three flags, registers a listener with setOnSortCheckedListener, and
 * shows it. The flags decide whether the optional rows for SORT_ID_LAST, SORT_ID_FIRST and
 * SORT_TAG_COUNT appear. onCreate first marks the current option, then wires every checkbox
 * through setCheck and every row through setListener; both paths report a Constants sort value and
 * dismiss. The listener field is the only state shared between setup and the tap handlers, and it
 * is read only when a tap happens.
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
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

/**
 * sortTypeId is matched against the eleven Constants.SORT_* values handled in onCreate; any other
 * value leaves every option unmarked, though all of them still work. The three show flags only
 * change visibility, and hidden rows still get their listeners.
 */
class SortDialog(
        context: Context,
        private val sortTypeId: Int,
        private val showIdLastSort: Boolean,
        private val showIdFirstSort: Boolean,
        private val showTagsCountSort: Boolean
) : Dialog(context) {

    /**
     * Null until setOnSortCheckedListener is called; while it is null, a pick still dismisses the
     * dialog but reports nothing.
     */
    private var mOnSortCheckedListener: OnSortCheckedListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before setContentView, because Android refuses window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_sort)

        // The window takes the size of the dialog_sort content rather than the screen.
        window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.CENTER)

        if (showIdLastSort)
            findViewById<LinearLayout>(R.id.llIdLast).show()
        else
            findViewById<LinearLayout>(R.id.llIdLast).hide()

        if (showIdFirstSort)
            findViewById<LinearLayout>(R.id.llIdFirst).show()
        else
            findViewById<LinearLayout>(R.id.llIdFirst).hide()

        if (showTagsCountSort)
            findViewById<LinearLayout>(R.id.llTagsCount).show()
        else
            findViewById<LinearLayout>(R.id.llTagsCount).hide()

        // The addSort group is shown when at least one optional row is shown. For example, with
        // only showTagsCountSort true it still appears; with all three flags false it is hidden
        // too.
        if (showIdLastSort || showIdFirstSort || showTagsCountSort)
            findViewById<LinearLayout>(R.id.addSort).show()
        else
            findViewById<LinearLayout>(R.id.addSort).hide()

        // Highlight the currently selected sort type
        when (sortTypeId) {
            // Each branch pairs the checkbox and label of one sort type, and only one branch can
            // run, so at most one option is marked.
            Constants.SORT_RAIT_DOWN ->
                findViewById<CheckBox>(R.id.cbRaitingDown).also {
                    findViewById<TextView>(R.id.tvRaitingDown).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_RAIT_UP ->
                findViewById<CheckBox>(R.id.cbRaitingUp).also {
                    findViewById<TextView>(R.id.tvRaitingUp).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_NAME_RUS_AYA ->
                findViewById<CheckBox>(R.id.cbRusUp).also {
                    findViewById<TextView>(R.id.tvRusUp).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_NAME_RUS_YAA ->
                findViewById<CheckBox>(R.id.cbRusDown).also {
                    findViewById<TextView>(R.id.tvRusDown).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_NAME_JAP_AZ ->
                findViewById<CheckBox>(R.id.cbJapUp).also {
                    findViewById<TextView>(R.id.tvJapUp).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_NAME_JAP_ZA ->
                findViewById<CheckBox>(R.id.cbJapDown).also {
                    findViewById<TextView>(R.id.tvJapDown).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_YEAR_DOWN ->
                findViewById<CheckBox>(R.id.cbYearDown).also {
                    findViewById<TextView>(R.id.tvYearDown).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_YEAR_UP ->
                findViewById<CheckBox>(R.id.cbYearUp).also {
                    findViewById<TextView>(R.id.tvYearUp).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_ID_LAST ->
                findViewById<CheckBox>(R.id.cbIdLast).also {
                    findViewById<TextView>(R.id.tvIdLast).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_TAG_COUNT ->
                findViewById<CheckBox>(R.id.cbTagsCount).also {
                    findViewById<TextView>(R.id.tvTagsCount).also { textView ->
                        setChecked(it, textView)
                    }
                }
            Constants.SORT_ID_FIRST ->
                findViewById<CheckBox>(R.id.cbIdFirst).also {
                    findViewById<TextView>(R.id.tvIdFirst).also { textView ->
                        setChecked(it, textView)
                    }
                }
        }

        // Change listeners are attached only after the current option was ticked above. If these
        // lines ran first, setting isChecked in setChecked would fire the listener, report the
        // current sort again and close the dialog as soon as it was created.
        findViewById<CheckBox>(R.id.cbRaitingDown).setCheck(Constants.SORT_RAIT_DOWN)
        findViewById<CheckBox>(R.id.cbRaitingUp).setCheck(Constants.SORT_RAIT_UP)
        findViewById<CheckBox>(R.id.cbRusUp).setCheck(Constants.SORT_NAME_RUS_AYA)
        findViewById<CheckBox>(R.id.cbRusDown).setCheck(Constants.SORT_NAME_RUS_YAA)
        findViewById<CheckBox>(R.id.cbJapUp).setCheck(Constants.SORT_NAME_JAP_AZ)
        findViewById<CheckBox>(R.id.cbJapDown).setCheck(Constants.SORT_NAME_JAP_ZA)
        findViewById<CheckBox>(R.id.cbYearDown).setCheck(Constants.SORT_YEAR_DOWN)
        findViewById<CheckBox>(R.id.cbYearUp).setCheck(Constants.SORT_YEAR_UP)
        findViewById<CheckBox>(R.id.cbIdLast).setCheck(Constants.SORT_ID_LAST)
        findViewById<CheckBox>(R.id.cbTagsCount).setCheck(Constants.SORT_TAG_COUNT)
        findViewById<CheckBox>(R.id.cbIdFirst).setCheck(Constants.SORT_ID_FIRST)

        // Tapping anywhere on a row picks that sort type. This includes the option already in use,
        // which is then reported again.
        findViewById<LinearLayout>(R.id.llRaitingDown).setListener(Constants.SORT_RAIT_DOWN)
        findViewById<LinearLayout>(R.id.llRaitingUp).setListener(Constants.SORT_RAIT_UP)
        findViewById<LinearLayout>(R.id.llRusUp).setListener(Constants.SORT_NAME_RUS_AYA)
        findViewById<LinearLayout>(R.id.llRusDown).setListener(Constants.SORT_NAME_RUS_YAA)
        findViewById<LinearLayout>(R.id.llJapUp).setListener(Constants.SORT_NAME_JAP_AZ)
        findViewById<LinearLayout>(R.id.llJapDown).setListener(Constants.SORT_NAME_JAP_ZA)
        findViewById<LinearLayout>(R.id.llYearDown).setListener(Constants.SORT_YEAR_DOWN)
        findViewById<LinearLayout>(R.id.llYearUp).setListener(Constants.SORT_YEAR_UP)
        findViewById<LinearLayout>(R.id.llIdLast).setListener(Constants.SORT_ID_LAST)
        findViewById<LinearLayout>(R.id.llTagsCount).setListener(Constants.SORT_TAG_COUNT)
        findViewById<LinearLayout>(R.id.llIdFirst).setListener(Constants.SORT_ID_FIRST)
    }

    /**
     * Ticks the box and recolors its label with R.color.systemGreen. It runs only during setup,
     * before any change listener exists, so it triggers no report.
     */
    private fun setChecked(checkBox: CheckBox, textView: TextView) {
        checkBox.isChecked = true
        textView.setTextColor(ContextCompat.getColor(checkBox.context, R.color.systemGreen))
    }

    /**
     * Every change closes the dialog, but only a tick reports sortType. Tapping the box that is
     * already ticked unticks it, so the dialog closes without reporting any sort type.
     */
    private fun CheckBox.setCheck(sortType: Int) {
        setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                mOnSortCheckedListener?.onCheck(sortType)
                dismiss()
            } else {
                dismiss()
            }
        }
    }

    /**
     * Unlike setCheck, a row click always reports selectedId, even for the option already in use,
     * and then closes the dialog.
     */
    private fun LinearLayout.setListener(selectedId: Int) {
        setOnClickListener {
            mOnSortCheckedListener?.onCheck(selectedId)
            dismiss()
        }
    }

    /**
     * Can be called before or after show(), since the handlers read the field at tap time; a later
     * call replaces the earlier listener.
     */
    fun setOnSortCheckedListener(onSortCheckedListener: OnSortCheckedListener) {
        mOnSortCheckedListener = onSortCheckedListener
    }

    /**
     * sortType is one of the Constants.SORT_* values passed to setCheck or setListener in
     * onCreate.
     */
    interface OnSortCheckedListener {
        fun onCheck(sortType: Int)
    }
}
