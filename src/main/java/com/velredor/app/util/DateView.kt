/*
 * Inflates the calendar layout into itself when built; setDate wraps the Date in a
 * default-time-zone Calendar and lets UIUtils.updateDateView fill the month and day texts.
 */
package com.velredor.app.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.velredor.app.R
import java.util.Calendar
import java.util.Date

/**
 * The calendar widget (R.layout.calendar) showing one date.
 */
class DateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    init {
        LayoutInflater.from(context).inflate(R.layout.calendar, this, true)
    }

    fun setDate(date: Date) {
        UIUtils.updateDateView(this, Calendar.getInstance().apply { time = date })
    }
}
