/*
 * Lists Stallion entries with photo, name and race, and narrows them by a name search.
 * setStallionList fills two copies: horseListOriginal keeps the full set while horseList holds
 * what is shown. filter rebuilds horseList from the original and refreshes the view. Row clicks
 * pass the holder's current adapter position to the listener, and getItem turns it back into the
 * shown Stallion.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.google.android.material.imageview.ShapeableImageView
import java.util.Locale

class StallionRecyclerAdapter(var listener: OnListItemClickedListener) :
    RecyclerView.Adapter<StallionRecyclerAdapter.HomeListRecyclerViewHolder>() {

    var horseList: ArrayList<Stallion> = arrayListOf()
    var horseListOriginal: ArrayList<Stallion> = arrayListOf()

    /**
     * The click handler is attached once per holder and reads adapterPosition when tapped, so a
     * recycled holder reports its current row. RecyclerView gives NO_POSITION (-1) while the row
     * has no adapter position.
     */
    class HomeListRecyclerViewHolder(itemView: View, listener: OnListItemClickedListener) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                listener.onClick(
                    itemView,
                    adapterPosition
                )
            }
        }

        fun bindData(horse: Stallion) {
            // The image is loaded only for a non-null, non-empty photo; otherwise a recycled row
            // goes back to the placeholder.
            Glide.with(MyApplication.context).clear(itemView.findViewById<ShapeableImageView>(R.id.iv_horse))
            horse.photo?.let {
                if (it.isNotEmpty()) {
                    Glide.with(MyApplication.context)
                        .load(horse.photo)
                        .placeholder(R.mipmap.ic_add_stallion_placeholder)
                        .into(itemView.findViewById<ShapeableImageView>(R.id.iv_horse))
                }
            }
            itemView.findViewById<TextView>(R.id.tv_horse_name).text = horse.name
            itemView.findViewById<TextView>(R.id.tv_horse_breading_no).text = horse.race
        }
    }

    interface OnListItemClickedListener {
        fun onClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeListRecyclerViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.stallion_list_item, parent, false)
        return HomeListRecyclerViewHolder(
            view,
            listener
        )
    }

    override fun getItemCount(): Int {
        return horseList.size
    }

    override fun onBindViewHolder(holder: HomeListRecyclerViewHolder, position: Int) {
        val horse = horseList[position]
        holder.bindData(horse)
    }

    fun getItem(position: Int) = horseList[position]

    /**
     * Matching is a case-insensitive substring test on the name in the default locale: the query
     * "Sto" keeps "Storm" and "Bristol". Stallions with a null name never match a non-empty query,
     * and an empty query restores the full list.
     */
    fun filter(text: String) {
        horseList.clear()
        if (text.isEmpty()) {
            horseList.addAll(horseListOriginal)
        } else {
            val query = text.lowercase(Locale.getDefault())
            for (stallion in horseListOriginal) {
                stallion.name?.let {
                    if (it.lowercase(Locale.getDefault()).contains(query)) {
                        horseList.add(stallion)
                    }
                }
            }
        }
        // The whole list is rebound because any row may have been added or removed.
        notifyDataSetChanged()
    }

    fun setStallionList(stallionList: ArrayList<Stallion>) {
        // Both are copies, so filter() never changes the caller's list (the premium check counts it).
        horseList = ArrayList(stallionList)
        horseListOriginal = ArrayList(stallionList)
    }
}
