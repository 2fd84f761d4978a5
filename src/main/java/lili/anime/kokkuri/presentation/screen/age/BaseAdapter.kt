/*
 * RecyclerView adapter that shows Base items as checkboxes with each base's text. It reports every
 * toggle to OnBaseAdapterClickListener with the base id. changeList keeps the list it is given by
 * reference, so rows rebind from the same Base objects the presenter updates.
 */
package lili.anime.kokkuri.presentation.screen.age

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Base

class BaseAdapter(val listener: OnBaseAdapterClickListener, private var bases: List<Base> = ArrayList<Base>()) : RecyclerView.Adapter<BaseAdapter.MyViewHolder>() {

    override fun getItemCount(): Int {
        return bases.size
    }

    /**
     * Stores the list reference rather than a copy and redraws all rows.
     */
    fun changeList(list: List<Base>) {
        bases = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.age_item, parent, false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(bases[position])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
        /**
         * Set before isChecked, so a listener still attached from an earlier bind reports this
         * base's id together with its current state.
         */
        var baseId = 0
        fun bind(base: Base) {
            checkBox.text = base.text
            baseId = base.id
            checkBox.isChecked = base.isChecked
            // Replaced on each bind; only the id and the new state are passed, and updating the
            // model is left to the listener.
            checkBox.setOnCheckedChangeListener { _, isChecked -> listener.onBaseAddClick(baseId, isChecked) }
        }
    }

    interface OnBaseAdapterClickListener {
        fun onBaseAddClick(id: Int, isChecked: Boolean)
    }

}
