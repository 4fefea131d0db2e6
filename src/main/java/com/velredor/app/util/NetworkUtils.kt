/*
 * Shows the no-internet alert; its OK button runs onOk when one is given, and with null OK only
 * closes the dialog.
 */
package com.velredor.app.util

import android.app.AlertDialog
import android.content.Context
import com.velredor.app.R

object NetworkUtils {
    fun showNoInternetAlert(context: Context, onOk: (() -> Unit)?) {
        AlertDialog.Builder(context)
            .setTitle(R.string.error_title_no_internet)
            .setMessage(R.string.error_message_no_internet)
            .setPositiveButton(R.string.ok) { _, _ -> onOk?.invoke() }
            .show()
    }
}
