/*
 * Holds one row of past closed visits. It looks up its text views once at construction, and
 * bindData copies the visit's fields into them, with an empty string for any null field. Taps on
 * the whole row, on tv_therapy and on tv_ai go to the listener with the row's layout position
 * minus one, because PastEcVisitsRecyclerAdapter puts a header at position 0 and the first visit
 * at position 1.
 */
package com.velredor.app.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.data.model.EcVisit

internal class PastClosedVisitRowItemVH(
    itemView: View,
    listener: OnPastClosedVisitItemClickListener
) :
    RecyclerView.ViewHolder(itemView) {

    val dateTv: TextView = itemView.findViewById(R.id.tv_date_of_delivery)
    val ovaryLeftTv: TextView = itemView.findViewById(R.id.tv_ovary_left)
    val ovaryRightTv: TextView = itemView.findViewById(R.id.tv_ovary_right)
    val uterusEdemaTv: TextView = itemView.findViewById(R.id.tv_uterine_edema)
    val uterusStatusTv: TextView = itemView.findViewById(R.id.tv_uterus_status)
    val cervixStateTv: TextView = itemView.findViewById(R.id.tv_cervical_dilation)
    val testTv: TextView = itemView.findViewById(R.id.tv_lab_test)

    init {
        itemView.setOnClickListener{
            // The first row under the header, at position 1, is reported as index 0.
            listener.onClick(itemView, layoutPosition - 1)
        }

        itemView.findViewById<TextView>(R.id.tv_therapy).setOnClickListener {
            listener.onTherapyClicked(it, layoutPosition - 1)
        }

        itemView.findViewById<TextView>(R.id.tv_ai).setOnClickListener {
            listener.onAiClicked(it, layoutPosition - 1)
        }
    }

    fun bindData(visit : EcVisit){
        dateTv.text = visit.date ?: ""
        ovaryLeftTv.text = visit.ovary_left ?: ""
        ovaryRightTv.text = visit.ovary_right ?: ""
        uterusEdemaTv.text = visit.uterus_edema ?: ""
        uterusStatusTv.text = visit.uterus_state ?: ""
        cervixStateTv.text = visit.cervix_state ?: ""
        testTv.text = visit.tests ?: ""
    }
}
