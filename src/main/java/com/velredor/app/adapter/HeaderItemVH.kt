package com.velredor.app.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R

/**
 * Column titles above the rows of each table; they show static text only.
 */
class PastCycleHeaderItemVH(itemView: View) : RecyclerView.ViewHolder(itemView)

class EvVisitCycleHeaderItemVH(itemView: View) : RecyclerView.ViewHolder(itemView)

class PastClosedVisitHeaderItemVH(itemView: View) : RecyclerView.ViewHolder(itemView)

class PrVisitHeaderItemVH(itemView: View) : RecyclerView.ViewHolder(itemView)

class TreatmentHeaderItemVH(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * In view-only mode the edit and delete columns are hidden, as they are in the rows.
     */
    fun bindData(isViewOnly: Boolean) {
        if (isViewOnly) {
            itemView.findViewById<TextView>(R.id.tv_title_edit).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.tv_title_cancel).visibility = View.GONE
        }
    }
}
