/*
 * Binds one visit's fields into the row views and forwards row, edit, delete and AI checkbox
 * clicks to the listener. Each click carries the visit's index rather than the adapter position.
 * The handlers are set once, at construction, and read layoutPosition when clicked, so they stay
 * correct after the holder is recycled. Null text fields display as empty.
 */
package com.velredor.app.adapter

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.EcVisit

/**
 * ViewHolder for closed cycle row
 */
internal class EvVisitCycleRowItemVH(itemView: View, listener: OnVisitCycleItemClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Runs before the properties declared below are set, so it looks views up directly instead of
     * using aiCb.
     */
    init {
        // Subtracts one for the header row; a click at layout position 3 reports index 2.
        itemView.setOnClickListener { listener.onClick(itemView, layoutPosition - 1) }
        itemView.findViewById<TextView>(R.id.tv_edit).setOnClickListener { listener.onEditClicked(it, layoutPosition - 1) }
        itemView.findViewById<TextView>(R.id.tv_delete).setOnClickListener { listener.onCancelClicked(it, layoutPosition - 1) }
        itemView.findViewById<CheckBox>(R.id.cb_ai).setOnClickListener {
            // The CheckBox has already toggled itself before this listener runs, so toggling again
            // restores it; its checked state changes only through bindData.
            itemView.findViewById<CheckBox>(R.id.cb_ai).toggle()
            listener.onAiClicked(it, layoutPosition - 1)
        }
    }


    val dateTv: TextView = itemView.findViewById(R.id.tv_date_of_delivery)
    val ovaryLeftTv: TextView = itemView.findViewById(R.id.tv_ovary_left)
    val ovaryRightTv: TextView = itemView.findViewById(R.id.tv_ovary_right)
    val uterusEdemaTv: TextView = itemView.findViewById(R.id.tv_uterine_edema)
    val uterusStatusTv: TextView = itemView.findViewById(R.id.tv_uterus_status)
    val cervixStateTv: TextView = itemView.findViewById(R.id.tv_cervical_dilation)
    val testTv: TextView = itemView.findViewById(R.id.tv_lab_test)
    val aiCb: CheckBox = itemView.findViewById(R.id.cb_ai)
    val treatmentsTv: TextView = itemView.findViewById(R.id.tv_treatments)

    fun bindData(visit: EcVisit) {
        dateTv.text = visit.date ?: ""
        ovaryLeftTv.text = visit.ovary_left ?: ""
        ovaryRightTv.text = visit.ovary_right ?: ""
        uterusEdemaTv.text = visit.uterus_edema ?: ""
        uterusStatusTv.text = visit.uterus_state ?: ""
        cervixStateTv.text = visit.cervix_state ?: ""
        testTv.text = visit.tests ?: ""
        // Checked only when insemination is exactly "1".
        aiCb.isChecked = visit.insemination == "1"
        treatmentsTv.text = visit.getTreatmentName()
    }
}
