package com.velredor.app.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R

/**
 * Row holder for a closed cycle, visible only in this module. Clicks report the index with the
 * header skipped: layoutPosition 2 gives index 1.
 */
internal class VisitClosedCycleRowItemVH(itemView: View, listener: OnClosedCycleItemClickListener) :
    RecyclerView.ViewHolder(itemView) {

    val cycleNoTv: TextView = itemView.findViewById(R.id.tv_cycle_no)
    val ovulationTv: TextView = itemView.findViewById(R.id.tv_ovulation)
    val diagnosisTv: TextView = itemView.findViewById(R.id.tv_diagnosis)
    val outcomeTv: TextView = itemView.findViewById(R.id.tv_outcome)

    init {
        // Position is reduced by one to skip the header row
        itemView.setOnClickListener {
            listener.onClick(itemView, layoutPosition - 1)
        }
    }
}
