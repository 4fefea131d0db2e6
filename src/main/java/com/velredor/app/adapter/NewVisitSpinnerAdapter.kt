/*
 * Supplies spinner rows that show each string of the given list in the tv_title view of
 * new_visit_spinner_item, and reuses a recycled row when the spinner passes one in.
 */
package com.velredor.app.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.velredor.app.R

class NewVisitSpinnerAdapter (context: Activity, resourceId: Int, textViewId: Int, list: List<String>) :
    ArrayAdapter<String>(context, resourceId, textViewId, list) {

    var inflater: LayoutInflater
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val title = getItem(position)
        // A new row is inflated only when convertView is null, which lets the spinner recycle
        // rows.
        val view: View = if(convertView == null){
            inflater.inflate(R.layout.new_visit_spinner_item, parent, false)
        }else{
            (convertView)
        }
        view.findViewById<TextView>(R.id.tv_title).text = title
        return view
    }

    init{
        inflater = context.getLayoutInflater()
    }


}
