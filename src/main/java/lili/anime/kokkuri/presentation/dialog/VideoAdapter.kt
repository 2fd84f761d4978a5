/*
 * Lists caption strings in a RecyclerView, one item_site row each, and reports a tap to the
 * listener given at construction. The adapter passes back only the row index, so the caller must
 * keep its own data in the same order as the captions to map the tap back.
 */
package lili.anime.kokkuri.presentation.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import lili.anime.kokkuri.R

class VideoAdapter(private val listener: OnVideoClickListener, private var videoCaptions: ArrayList<String>) : RecyclerView.Adapter<VideoAdapter.MySearchViewHolder>() {
    override fun getItemCount(): Int {
        return videoCaptions.size
    }

    /**
     * Stores the given list reference rather than a copy, then redraws every row with no per-item
     * change animation.
     */
    fun changeList(list: ArrayList<String>) {
        videoCaptions = list
        this.notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MySearchViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(R.layout.item_site, parent, false)
        return MySearchViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MySearchViewHolder, position: Int) {
        holder.bind(videoCaptions[holder.adapterPosition])
    }

    inner class MySearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvCaption = itemView.findViewById<TextView>(R.id.tvTitle)

        fun bind(caption: String) {
            tvCaption.text = caption
            // The click listener is reattached on every bind. It reads adapterPosition at tap
            // time, so a recycled holder reports the row it shows now.
            tvCaption.setOnClickListener {
                listener.onVideoClick(adapterPosition)
            }
        }
    }

    interface OnVideoClickListener {
        fun onVideoClick(position: Int)
    }
}
