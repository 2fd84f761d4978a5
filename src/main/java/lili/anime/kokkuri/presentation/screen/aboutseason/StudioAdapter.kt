/*
 * Lists studios in a RecyclerView, showing each as a logo loaded with Glide or, without an image,
 * as its underlined name; tapping a row hands the studio id to OnStudioClickListener. changeList
 * swaps the whole list and redraws every row, and a null list shows nothing.
 */
package lili.anime.kokkuri.presentation.screen.aboutseason

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Studio
import lili.anime.kokkuri.presentation.application.GlideApp
import lili.anime.kokkuri.presentation.utils.hide
import lili.anime.kokkuri.presentation.utils.show

class StudioAdapter(
    private val listener: OnStudioClickListener,
    private var mStudioList: List<Studio>?
) : RecyclerView.Adapter<StudioAdapter.MyStudioViewHolder>() {

    fun changeList(list: List<Studio>) {
        mStudioList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyStudioViewHolder {
        val v: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_studio, parent, false)
        return MyStudioViewHolder(v)
    }

    override fun onBindViewHolder(
        holder: MyStudioViewHolder,
        position: Int
    ) {
        // Reads the item at the holder's adapterPosition rather than the position argument.
        mStudioList?.get(holder.adapterPosition)?.let { holder.bind(it) }
    }

    override fun getItemCount(): Int = mStudioList?.size ?: 0

    inner class MyStudioViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Holds the studio last bound, so the click handler reads the current item of this reused
         * holder.
         */
        var mStudio: Studio? = null
        private val mImage: ImageView = itemView.findViewById(R.id.image)
        private val mName: TextView = itemView.findViewById(R.id.name)
        private val mLayout: LinearLayout = itemView.findViewById(R.id.layout)

        fun bind(studio: Studio) {
            mStudio = studio

            val mSpannableString = SpannableStringBuilder(studio.name)
            // Underlines the full name, for "Bones" indices 0 to 5; exclusive bounds keep text
            // added at either edge plain.
            mSpannableString.setSpan(UnderlineSpan(), 0, studio.name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            mName.text = mSpannableString

            // Both branches set both views' visibility because a recycled holder keeps what the
            // previous item left.
            if (studio.isHasImage) {
                GlideApp.with(mImage.context)
                    .load(studio.getImage())
                    .placeholder(R.drawable.placeholder)
                    .into(mImage)

                mImage.show()
                mName.hide()
            } else {
                mImage.hide()
                mName.show()
            }

            mLayout.setOnClickListener {
                mStudio?.id?.let { studioID -> listener.onStudioClick(studioID) }
            }
        }
    }

    interface OnStudioClickListener {
        fun onStudioClick(studioId: Int)
    }
}
