/*
 * Loads each string in a list with Glide into an item_zoom_photo row. There is only one view type,
 * so onBindViewHolder casts every holder to ViewHolderPreview. setItems changes the list passed to
 * the constructor in place instead of replacing it.
 */
package lili.anime.kokkuri.presentation.dialog

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import lili.anime.kokkuri.R

class ZoomAdapter(
    val items: ArrayList<String>,
    val context: Context?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class ViewHolderPreview(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var photoImage: ImageView = itemView.findViewById(R.id.photo)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val vh = ViewHolderPreview(
            LayoutInflater.from(parent.context).inflate(R.layout.item_zoom_photo, parent, false)
        )
        return vh
    }

    override fun getItemCount(): Int = items.size


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val vh = (holder as ViewHolderPreview)
        // With a null context no load starts, and the view keeps whatever image it already shows.
        if (context != null) Glide.with(context).load(items[position]).into(vh.photoImage)
    }

    /**
     * This clears and refills the constructor's list instance, so any outside code holding that
     * list sees the new contents. Every row is then redrawn.
     */
    fun setItems(items: ArrayList<String>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }
}
