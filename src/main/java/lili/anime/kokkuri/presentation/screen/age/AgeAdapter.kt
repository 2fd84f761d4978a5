/*
 * RecyclerView adapter that shows Age items as checkboxes, labelled through the age string
 * resource. It reports each toggle to OnAgeAdapterClickListener with the item's id. changeList
 * replaces the whole list and redraws every row.
 */
package lili.anime.kokkuri.presentation.screen.age

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.recyclerview.widget.RecyclerView

import lili.anime.kokkuri.R
import lili.anime.kokkuri.data.Age

class AgeAdapter(val listener: OnAgeAdapterClickListener, private var ages: ArrayList<Age> = ArrayList<Age>()) : RecyclerView.Adapter<AgeAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {
        return ages.size
    }

    fun changeList(list: ArrayList<Age>) {
        ages = list
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.age_item, parent,false)
        return MyViewHolder(v)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        holder.bind(ages[position])
    }

    inner class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        private val checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)
        /**
         * Updated in bind before isChecked is set, so a listener still attached to a recycled
         * holder reports this item's id.
         */
        var ageId = 0
        fun bind(age: Age) {
            ageId = age.id
            checkBox.text = checkBox.context.getString(R.string.age, age.age)
            checkBox.isChecked = age.isChecked
            // The listener is replaced on each bind. It sends only the id and the new state, and
            // the listener is left to update the model.
            checkBox.setOnCheckedChangeListener { _, isChecked -> listener.onAgeAddClick(ageId, isChecked) }
        }
    }

    interface OnAgeAdapterClickListener {
        fun onAgeAddClick(id: Int, isChecked: Boolean)
    }

}
