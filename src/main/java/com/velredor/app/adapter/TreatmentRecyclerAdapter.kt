/*
 * Shows Treatment entries under one header: position 0 is the header and position n is list[n -
 * 1]. isViewOnly is fixed at construction and handed to both holders on every bind, so the header
 * and rows can hide their editing controls. Row holders get the listener, which receives list
 * indices rather than adapter positions.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.Treatment

class TreatmentRecyclerAdapter(
    val listener: OnTreatmentItemClickListener,
    val isViewOnly: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var ITEM_HEADER = 0
        private set
    val ITEM_ROW = 1
    var list: List<Treatment> = arrayListOf()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_HEADER) {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.treatment_vh_header, parent, false)
            return TreatmentHeaderItemVH(view)
        } else {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.treatment_vh_row, parent, false)
            return TreatmentRowItemVH(view, listener)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_ROW) {
            // Position 0 is the header, so rows are shifted by one
            (holder as TreatmentRowItemVH).bindData(list[position - 1], isViewOnly)
        } else if (getItemViewType(position) == ITEM_HEADER) {
            (holder as TreatmentHeaderItemVH).bindData(isViewOnly)
        }

    }

    override fun getItemCount(): Int {
        return list.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_HEADER else ITEM_ROW
    }

    /**
     * Stores a copy, so later changes to the caller's ArrayList do not reach the adapter. No
     * notify call is made here.
     */
    fun setData(it: ArrayList<Treatment>) {
        list = it.toList()
    }

}
