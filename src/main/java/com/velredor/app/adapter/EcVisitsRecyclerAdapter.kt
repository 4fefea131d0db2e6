/*
 * Shows mare visits under a header row at position 0, so the visitList index is the position minus
 * one and the item count is the number of visits plus one. EvVisitCycleRowItemVH binds each row
 * and reports its clicks to the listener. setVisits only swaps the list, so the caller must
 * notify.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.EcVisit

/**
 * Adapter for showing mare visits as list rows below a header
 */
class EcVisitsRecyclerAdapter(val listener: OnVisitCycleItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val ITEM_HEADER = 0
    val ITEM_ROW = 1

    private var visitList: List<EcVisit> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_HEADER)
            return EvVisitCycleHeaderItemVH(LayoutInflater.from(parent.context).inflate(R.layout.ecvisit_closed_cycle_vh_header, parent, false))

        return EvVisitCycleRowItemVH(LayoutInflater.from(parent.context).inflate(R.layout.ecvisit_closed_cycle_vh_row, parent, false), listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_ROW) {
            val vh = holder as EvVisitCycleRowItemVH
            // Position 1 reads visitList[0]; the header position never reaches here.
            val model = visitList[position - 1]
            vh.bindData(model)
        }
    }

    override fun getItemCount() = visitList.size + 1

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_HEADER else ITEM_ROW
    }

    /**
     * Does not notify; an empty list still yields one item, the header.
     */
    fun setVisits(visit: List<EcVisit>) {
        visitList = visit
    }

}
