/*
 * Binds one Treatment row and routes its row, delete and edit taps to the listener as list
 * indices.
 */
package com.velredor.app.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.data.model.Treatment

class TreatmentRowItemVH(itemView: View, listener: OnTreatmentItemClickListener) :
    RecyclerView.ViewHolder(itemView) {

    /**
     * All views are looked up once when the holder is created, not on each bind.
     */
    val nameTv: TextView = itemView.findViewById(R.id.tv_name)
    val dosesTv: TextView = itemView.findViewById(R.id.tv_number_of_doses)
    val costTv: TextView = itemView.findViewById(R.id.tv_cost)
    val delIv: ImageView = itemView.findViewById(R.id.iv_delete)
    val editTv: TextView = itemView.findViewById(R.id.edit)

    init {
        // Positions are reduced by one to skip the header row
        itemView.setOnClickListener {
            // layoutPosition counts the header, so layoutPosition 3 reports list index 2.
            listener.onClick(itemView, layoutPosition -1)
        }

        delIv.setOnClickListener {
            listener.onDeleteClick(it, layoutPosition -1)
        }

        editTv.setOnClickListener {
            listener.onEditClick(it, layoutPosition -1)
        }


    }

    /**
     * A null name, dose count or cost shows as empty text. In view-only mode the delete icon and
     * edit text are set to GONE, so they take no space.
     */
    fun bindData(treatment: Treatment, isViewOnly: Boolean) {
        nameTv.text = treatment.name ?: ""
        dosesTv.text = treatment.doses ?: ""
        costTv.text = treatment.cost ?: ""
        if (isViewOnly) {
            delIv.visibility = View.GONE
            editTv.visibility = View.GONE
        }
    }

}
