/*
 * Spinner adapter that puts each stallion name string into the tv_stallion_name field of
 * stallion_spinner_item, reusing convertView when the spinner passes one.
 */
package com.velredor.app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.velredor.app.R

class StallionSpinnerAdapter(
    context: Activity, resourceId: Int,
    textViewId: Int, list: List<String>
) : ArrayAdapter<String>(context, resourceId, textViewId, list) {
    /**
     * Set from the Activity's layoutInflater in init, before any view is requested.
     */
    var inflater: LayoutInflater
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rowItem = getItem(position)
        val view = convertView ?: inflater.inflate(
            R.layout.stallion_spinner_item, parent, false
        )
        view.findViewById<TextView>(R.id.tv_stallion_name).text = rowItem
        return view
    }

    init {
        inflater = context.layoutInflater
    }
}
