package com.velredor.app.util

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Date formats of the server. A new instance each time, since SimpleDateFormat is not thread safe.
 */
object K {
    val dateTimeFormatLong: DateFormat
        get() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    fun getDateFormatLong(): DateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
}
