/*
 * Shows a searchable list of broodmares in a RecyclerView. setBroodmareList stores the full list
 * and a copy that is actually displayed, and the Filter from getFilter replaces the displayed list
 * with the mares whose names match. Each row is inflated from mare_list_item and bound by the view
 * holder, which loads the photo with Glide and reports taps with the adapter position. Counts,
 * binding and getItem all read the displayed list, so a tapped position must be resolved through
 * getItem and not against the full list.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.google.android.material.imageview.ShapeableImageView

open class MareRecyclerAdapter(var listener: OnListItemClickedListener) :
    RecyclerView.Adapter<MareRecyclerAdapter.HomeListRecyclerViewHolder>(), Filterable {
    /**
     * The list actually on screen; getItemCount, onBindViewHolder and getItem all index into it,
     * so after a filter it can be shorter than horseList.
     */
    private var horseListFiltered = ArrayList<Broodmare>()

    /**
     * The unfiltered source list that every filter pass searches.
     */
    private var horseList: ArrayList<Broodmare> = ArrayList()

    class HomeListRecyclerViewHolder(
        itemView: View,
        listener: OnListItemClickedListener
    ) :
        RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // adapterPosition indexes horseListFiltered, so the receiver should look the mare
                // up with getItem.
                listener.onClick(itemView, adapterPosition)
            }
        }

        fun bindData(horse: Broodmare) {
            // If the photo fails to load, the broodmare placeholder mipmap is shown instead.
            Glide.with(MyApplication.context)
                .load(horse.photo)
                .error(MyApplication.context.getDrawable(R.mipmap.ic_broodmare_placeholder))
                .into(itemView.findViewById<ShapeableImageView>(R.id.iv_horse))

            itemView.findViewById<TextView>(R.id.tv_horse_name).text = horse.name
            itemView.findViewById<TextView>(R.id.tv_horse_breading_no).text = horse.race
        }


    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeListRecyclerViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.mare_list_item, parent, false)
        return HomeListRecyclerViewHolder(view, listener)
    }

    override fun getItemCount(): Int {
        return horseListFiltered.size
    }

    override fun onBindViewHolder(holder: HomeListRecyclerViewHolder, position: Int) {
        val horse = horseListFiltered[position]
        holder.bindData(horse)
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                // An empty constraint restores the whole list; otherwise the constraint is
                // lowercased here and the names are lowercased in getFilteredResults, so matching
                // ignores case.
                val filteredList: MutableList<Broodmare>? = if (constraint.isEmpty()) {
                    horseList
                } else {
                    getFilteredResults(constraint.toString().lowercase())
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // The cast holds because performFiltering stores an ArrayList: either horseList
                // itself or the list built by getFilteredResults.
                horseListFiltered = results.values as ArrayList<Broodmare>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Keeps, in their original order, the mares whose name contains the lowercased constraint. For
     * example, "bel" matches "Isabella", and a mare with a null name is never kept.
     */
    protected fun getFilteredResults(constraint: String): MutableList<Broodmare> {
        val results: MutableList<Broodmare> = ArrayList<Broodmare>()
        for (item in horseList) {
            if (item.name?.lowercase()?.contains(constraint) == true) {
                results.add(item)
            }
        }
        return results
    }

    interface OnListItemClickedListener {
        fun onClick(view: View, position: Int)
    }

    public fun setBroodmareList(broodmareList: ArrayList<Broodmare>){
        // The displayed list gets its own copy, while horseList keeps the reference to the
        // caller's list.
        horseListFiltered = arrayListOf<Broodmare>().apply {
            addAll(broodmareList)
        }

        horseList = broodmareList
    }

    public fun getItem(position: Int) : Broodmare{
        return horseListFiltered[position]
    }
}
