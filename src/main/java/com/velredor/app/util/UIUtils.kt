/*
 * View helpers: hideView uses GONE, so the view also gives up its layout space, and updateDateView
 * writes the month as "MMM yyyy" in the device locale and the day of month as a plain number.
 */
package com.velredor.app.util

import android.view.View
import android.widget.TextView
import com.velredor.app.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object UIUtils {
    fun hideView(view: View) {
        view.visibility = View.GONE
    }

    /**
     * Writes the date into the calendar widget (R.layout.calendar) inside view.
     */
    fun updateDateView(view: View, calendar: Calendar) {
        view.findViewById<TextView>(R.id.tv_month).text =
            SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(calendar.time)
        view.findViewById<TextView>(R.id.tv_month_day).text = calendar.get(Calendar.DAY_OF_MONTH).toString()
    }
}
