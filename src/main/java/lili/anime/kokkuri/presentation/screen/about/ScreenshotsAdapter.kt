/*
 * RecyclerView adapter that shows one image per string in its list, loading each one with Glide
 * into the screenshot_item layout. Taps are reported to the listener by position. changeList
 * replaces the whole list and redraws every row. getAllImages returns a new ArrayList copy, so
 * callers can change it without touching the adapter's list.
 */
package lili.anime.kokkuri.presentation.screen.about

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.presentation.application.GlideApp

class ScreenshotsAdapter (

        val listener: OnScreenshotsAdapterClickListener,
        private var mScreenList: List<String>

) : RecyclerView.Adapter<ScreenshotsAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return mScreenList.size
    }

    fun getAllImages(): ArrayList<String> {
        val result = arrayListOf<String>()
        result.addAll(mScreenList)
        return result
    }

    fun changeList(list: List<String>) {
        // The list is kept by reference, not copied.
        mScreenList = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.screenshot_item, parent, false)
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(mScreenList[position])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val mImage = itemView.findViewById<ImageView>(R.id.image)

        fun bind(image: String) {
            GlideApp.with(mImage.context).load(image).into(mImage)
            mImage.setOnClickListener {
                // The position is read when the tap happens, so it follows later list changes; it
                // is RecyclerView.NO_POSITION if the holder is no longer bound.
                listener.onImageClick(adapterPosition)
            }
        }
    }

    interface OnScreenshotsAdapterClickListener {
        fun onImageClick(index: Int)
    }

}
