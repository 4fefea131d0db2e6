/*
 * Shows a list of EC visits under a single header row. Position 0 is always the header and
 * positions 1 and up are visits, so getItemCount is the list size plus one and each row reads
 * visitList at its position minus one. onCreateViewHolder picks the layout and the holder from the
 * view type that getItemViewType gives.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.data.model.EcVisit

class PastEcVisitsRecyclerAdapter(val listener: OnPastClosedVisitItemClickListener): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var ITEM_HEADER = 0
        private set
    private var visitList: List<EcVisit> = arrayListOf()

    val ITEM_ROW = 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == ITEM_HEADER){
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.past_closed_cycle_vh_header, parent, false)
            return PastClosedVisitHeaderItemVH(view)
        }

        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.past_closed_cycle_vh_row, parent, false)
        return PastClosedVisitRowItemVH(view, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val rowType = getItemViewType(position)

        if(rowType == ITEM_ROW){
            // For example, position 3 binds visitList[2], since the header moves every visit down
            // by one.
            val visit = visitList[position-1]
            (holder as PastClosedVisitRowItemVH).bindData(visit)
            
        }else{
            //nothing to bind for header

        }
    }

    override fun getItemCount(): Int {
        // An empty list still gives one item: the header.
        return visitList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        if(position == 0){
            return ITEM_HEADER
        }
        return ITEM_ROW
    }

    public fun setVisits(visit : List<EcVisit>){
        visitList = visit
    }
}
