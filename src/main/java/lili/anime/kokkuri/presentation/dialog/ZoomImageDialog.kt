/*
 * Shows a list of image URLs as a full-screen horizontal pager that snaps to one image per page
 * and opens at a chosen position. The nested Builder collects the URLs and the start index, stores
 * them in the fragment's arguments and shows the dialog under a fixed tag. onViewCreated reads the
 * same two keys back, so the arguments must be set before the view is built; requireArguments
 * throws when a dialog is shown without any.
 */
package lili.anime.kokkuri.presentation.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R

/**
 * Full-screen pager over one or more images, opened at the chosen photo.
 */
class ZoomImageDialog : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle has to run before the dialog is created, and onCreate comes before
        // onCreateDialog, so the full-screen theme takes effect.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        super.onCreateDialog(savedInstanceState).apply {
            // Back goes to the activity, whose back handling dismisses this dialog.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) activity?.onBackPressed()
                // Returning true for both the down and the up event of Back consumes them, so the
                // dialog's own back handling does not also run; only the up event calls the
                // activity, which gives one call per press.
                keyCode == KeyEvent.KEYCODE_BACK
            }
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.dialog_zoom_image, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rvPhotos = view.findViewById<RecyclerView>(R.id.rvPhotos)
        rvPhotos.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // When the arguments hold no URL list, the pager starts empty instead of failing.
        rvPhotos.adapter = ZoomAdapter(requireArguments().getStringArrayList(ARG_URLS) ?: ArrayList(), context)
        // The snap helper makes each fling settle on a single image.
        PagerSnapHelper().attachToRecyclerView(rvPhotos)
        // The index is not checked against the list size; the builder's default of 0 opens the
        // first image.
        rvPhotos.scrollToPosition(requireArguments().getInt(ARG_INDEX))
    }

    class Builder(context: Context, private val fm: FragmentManager) {
        private val urls = ArrayList<String>()
        private var photoIndex = 0

        fun setUrl(url: String): Builder {
            urls.add(url)
            return this
        }

        /**
         * Appends to whatever setUrl has already collected rather than replacing it.
         */
        fun setUrls(urls: ArrayList<String>): Builder {
            this.urls.addAll(urls)
            return this
        }

        fun setPhotoIndex(index: Int): Builder {
            photoIndex = index
            return this
        }

        fun show(): ZoomImageDialog {
            val dialog = ZoomImageDialog()
            dialog.arguments = Bundle().apply {
                putStringArrayList(ARG_URLS, urls)
                putInt(ARG_INDEX, photoIndex)
            }
            // This tag is how callers find the shown dialog again with findFragmentByTag.
            dialog.show(fm, TAG)
            return dialog
        }
    }

    companion object {
        private const val TAG = "ZoomImageDialog"
        private const val ARG_URLS = "arg_urls"
        private const val ARG_INDEX = "arg_index"
    }
}
