/*
 * Holds one PrVisit row. It looks up its text views once, and bindData fills them from the visit,
 * with an empty string for null fields; placenta_unity is shown in tv_utero_unit. Taps on the row,
 * on tv_edit and on tv_delete go to the listener's onClick, onEdit and onDelete.
 */
package com.velredor.app.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.data.model.PrVisit

internal class PrVisitRowItemVH(itemView: View, listener: PrVisitItemClickListener) :
    RecyclerView.ViewHolder(itemView) {

    val dateTv: TextView = itemView.findViewById(R.id.tv_date_visit)
    val ovaryLeftTv: TextView = itemView.findViewById(R.id.tv_ovary_left)
    val ovaryRightTv: TextView = itemView.findViewById(R.id.tv_ovary_right)
    val uteroTv: TextView = itemView.findViewById(R.id.tv_utero_unit)
    val fetusTv: TextView = itemView.findViewById(R.id.tv_fetus)
    val nextVisitTv: TextView = itemView.findViewById(R.id.tv_next_visit)

    init {
        itemView.setOnClickListener{
            // The layout position minus one is reported, so the row at position 1 is passed as
            // index 0, which matches a list with one leading row such as a header.
            listener.onClick(itemView, layoutPosition - 1)
        }

        itemView.findViewById<TextView>(R.id.tv_edit).setOnClickListener {
            listener.onEdit(it, layoutPosition - 1)
        }

        itemView.findViewById<TextView>(R.id.tv_delete).setOnClickListener {
            listener.onDelete(it, layoutPosition - 1)
        }
    }

    fun bindData(visit : PrVisit){
        dateTv.text = visit.date ?: ""
        ovaryLeftTv.text = visit.ovary_left ?: ""
        ovaryRightTv.text = visit.ovary_right ?: ""
        uteroTv.text = visit.placenta_unity ?: ""
        fetusTv.text = visit.fetus ?: ""
        nextVisitTv.text = visit.next_visit ?: ""
    }
}
