/*
 * Lists closed estrous cycles under a header at position 0, so each row's position is one more
 * than its index in list. A row shows a cycle number, a date taken from the diagnosis, close or
 * open date, and a pregnant or non-pregnant outcome. setData replaces the list without notifying,
 * while clearData empties it and refreshes.
 */
package com.velredor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.EstrousCycle

/**
 * Adapter for showing closed cycles details as list rows below a header
 */
class ClosedCycleRecyclerAdapter(val listener: OnClosedCycleItemClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val ITEM_HEADER = 0
    val ITEM_ROW = 1

    private var list: ArrayList<EstrousCycle> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_HEADER) {
            val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.closed_cycle_vh_header, parent, false)
            return PastCycleHeaderItemVH(v)
        }
        val v: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.closed_cycle_vh_row, parent, false)
        return VisitClosedCycleRowItemVH(v, listener)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_ROW) {
            val vh = holder as VisitClosedCycleRowItemVH
            // Offset for the header; position 1 reads list[0].
            val model = list[position - 1]
            vh.cycleNoTv.setText((position + 1).toString())
            // Takes the first non-null of the three dates; a blank value is not replaced by the
            // next one but is shown as no date.
            val date = model.diagnosis ?: model.close_date ?: model.open_date
            if (date.isNullOrBlank() || date.startsWith("0000"))
                vh.diagnosisTv.setText(R.string.no_date)
            else
                vh.diagnosisTv.setText(date.take(10).replace('-', '/'))

            // Pregnant only when both flags are exactly "1"; any other combination counts as
            // non-pregnant.
            if (model.pregnant == "1" && model.insemination == "1")
                vh.outcomeTv.setText(MyApplication.context.getText(R.string.pregnant))
            else
                vh.outcomeTv.setText(MyApplication.context.getText(R.string.reprod_state_non_pregnant))
            // Overwrites the number set above, so the first row, at position 1, shows "1".
            vh.cycleNoTv.setText(position.toString())
        }
    }

    override fun getItemCount(): Int {
        return list.size + 1
    }

    fun setData(it: ArrayList<EstrousCycle>) {
        // Keeps the caller's list reference, so a later clearData empties that same list.
        list = it
    }

    fun clearData() {
        list.clear()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) ITEM_HEADER else ITEM_ROW
    }

}
