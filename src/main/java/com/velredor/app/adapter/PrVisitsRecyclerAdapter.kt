/*
 * Shows a list of PrVisit entries beneath a single header in a RecyclerView. getItemViewType marks
 * position 0 as the header and every later position as a row, getItemCount adds one slot for that
 * header, and onBindViewHolder maps a row position back to the list index. Row holders get the
 * click listener; the header holder is inflated but never bound.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.PrVisit

class PrVisitsRecyclerAdapter(
    val listener: PrVisitItemClickListener
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var ITEM_HEADER = 0
        private set
    val ITEM_ROW = 1

    /**
     * setVisits stores the caller's list by reference. It starts empty, so the adapter then shows
     * the header alone, with a count of 1.
     */
    private var visitList: List<PrVisit> = arrayListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_HEADER) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.pr_cycle_vh_header, parent, false)
            return PrVisitHeaderItemVH(view)
        } else {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.pr_cycle_vh_row, parent, false)
            return PrVisitRowItemVH(view, listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_ROW) {
            // Position 0 is the header, so rows are shifted by one
            val visit = visitList[position-1]
            (holder as PrVisitRowItemVH).bindData(visit)
        }
    }

    override fun getItemCount(): Int {
        return visitList.size+1
    }
    fun getItem(position: Int) = visitList[position]

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_HEADER else ITEM_ROW
    }

    fun setVisits(visit: List<PrVisit>) {
        this.visitList = visit
    }
}
