/*
 * Shows breeders in a RecyclerView and narrows them by a case-insensitive substring match on the
 * name. setBreederList stores the full list and a copy that the adapter displays. The Filter from
 * getFilter builds its results from the full list, and publishResults then swaps in the displayed
 * list and refreshes. Item count, binding and getItem all read the displayed list, so positions
 * refer to the filtered rows. A row click passes the row view to the listener.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import java.util.Locale

/**
 * Recycler adapter for the filterable breeder list
 */
class BreederRecyclerAdapter(var listener: OnListItemClickedListener) :
    RecyclerView.Adapter<BreederRecyclerAdapter.HomeListRecyclerViewHolder>(), Filterable {

    /**
     * Full source list, kept as the caller's own reference; filtering always reads from this,
     * never from the displayed rows.
     */
    private var breederList: ArrayList<Breeder> = ArrayList()
    /**
     * Rows currently displayed; replaced wholesale by setBreederList and publishResults.
     */
    private var listFiltered: ArrayList<Breeder> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HomeListRecyclerViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.breeder_list_item, parent, false)
        return HomeListRecyclerViewHolder(inflatedView, listener)
    }

    override fun getItemCount(): Int {
        return listFiltered.size
    }

    override fun onBindViewHolder(holder: HomeListRecyclerViewHolder, position: Int) {
        holder.bindData(listFiltered[position])
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence): FilterResults {
                val filterResults = Filter.FilterResults()
                // An empty constraint returns breederList itself, so after publishing,
                // listFiltered and breederList are the same object.
                val results = if (constraint.isEmpty()) {
                    breederList
                } else {
                    getFilteredResults(constraint.toString().lowercase(Locale.getDefault()))
                }
                filterResults.values = results
                return filterResults
            }

            override fun publishResults(constraint: CharSequence, results: FilterResults) {
                // Both branches of performFiltering produce an ArrayList, which this cast relies
                // on.
                listFiltered = results.values as ArrayList<Breeder>
                notifyDataSetChanged()
            }
        }
    }

    protected fun getFilteredResults(constraint: String): List<Breeder> {
        val results: MutableList<Breeder> = ArrayList()
        for (item in breederList) {
            // The caller has already lowercased the constraint, so lowering the name makes the
            // match case-insensitive; for example, "st" matches "Stone".
            if (item.name!!.lowercase(Locale.getDefault()).contains(constraint)) {
                results.add(item)
            }
        }
        return results
    }

    /**
     * Does not notify, so the display changes only after a later filter or a refresh by the
     * caller.
     */
    fun setBreederList(breederList: ArrayList<Breeder>) {
        this.listFiltered = ArrayList(breederList)
        this.breederList = breederList
    }

    fun getItem(position: Int): Breeder {
        return listFiltered[position]
    }


    interface OnListItemClickedListener {
        fun onClick(view: View)
    }


    class HomeListRecyclerViewHolder(itemView: View, listener: OnListItemClickedListener) :
        RecyclerView.ViewHolder(itemView) {

        init {
            // Reports the whole row view, not a position or a breeder.
            itemView.setOnClickListener { listener.onClick(itemView) }
        }

        fun bindData(breeder: Breeder) {
            itemView.findViewById<TextView>(R.id.tv_horse_name).text = breeder.name
            itemView.findViewById<TextView>(R.id.tv_horse_breading_no).text = breeder.phone
        }
    }

}
