/*
 * Turns a space-separated string of links into a two-column grid of host captions and passes the
 * full link the user picks to a choose listener. onCreate splits `video` into sitesArray and
 * builds one caption per entry in the same order. The position the adapter reports then indexes
 * sitesArray in videoClick, so captions and links line up by index. Picking an item or pressing
 * the close button dismisses the dialog.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R
import kotlin.text.Regex

class VideoDialog(context: Context, var video: String) :
    Dialog(context) {

    private var mOnDialogChooseClickListener: OnDialogChooseClickListener? = null
    /**
     * This stays null until onCreate runs, so a videoClick before then only dismisses the dialog.
     */
    private var sitesArray: List<String>? = null

    /**
     * Forwards the adapter's row position to videoClick.
     */
    var listener: VideoAdapter.OnVideoClickListener = object : VideoAdapter.OnVideoClickListener {
        override fun onVideoClick(position: Int) {
            videoClick(position)
        }
    }

    /**
     * The position comes from the captions list, which was built in step with sitesArray. The
     * dialog is dismissed even when no choose listener is set.
     */
    fun videoClick(position: Int) {
        sitesArray?.let{
            mOnDialogChooseClickListener?.onClick(it[position])
        }
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        setContentView(R.layout.dialog_video)

        getWindow()?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        getWindow()?.setGravity(Gravity.CENTER)


        findViewById<TextView>(R.id.btnDialog).setOnClickListener {
            dismiss()
        }

        // Splits on spaces and drops empty entries, e.g. " a  b " gives ["a", "b"].
        sitesArray = video.split(Regex(" "))
            .filter { it.isNotEmpty() }

        // One caption is added per entry, in order, to keep adapter positions equal to sitesArray
        // indices.
        val arrayTitles: ArrayList<String> = arrayListOf()

        sitesArray?.forEach {
            arrayTitles.add(getSiteCaption(it))
        }

        val adapter = VideoAdapter(listener, arrayTitles)
        with(findViewById<RecyclerView>(R.id.rvVideo)) {
            this.adapter = adapter
            layoutManager = GridLayoutManager(context, 2)
            itemAnimator = DefaultItemAnimator()
        }

    }

    private fun getSiteCaption(str: String): String {
        // The host follows "//"; a link without a scheme starts with it.
        val text = str.substringAfter("//")
        // split always returns at least one element, so index 0 exists even when the text has no
        // "/".
        val textIndex = text.split("/").toTypedArray()
        return textIndex[0]
    }


    fun setOnDialogChooseClickListener(onDialogChooseListener: OnDialogChooseClickListener) {
        this.mOnDialogChooseClickListener = onDialogChooseListener
    }


    interface OnDialogChooseClickListener {
        fun onClick(site: String)
    }
}
