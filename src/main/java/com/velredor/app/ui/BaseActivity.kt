/*
 * Helpers that subclasses call directly; none keeps state, and each acts only on this activity's
 * views, focus or outgoing intents.
 */
package com.velredor.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R

/**
 * Shared helpers for activities, the counterparts of BaseFragment's.
 */
open class BaseActivity : AppCompatActivity() {
    fun showToastMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * Writes the title into the layout's own title bar (R.id.txtTitle).
     */
    fun setTitle(title: String) {
        // This String overload is picked over Activity.setTitle(CharSequence) for String
        // arguments, so the window title stays unchanged; a layout without txtTitle makes the call
        // throw.
        findViewById<TextView>(R.id.txtTitle).text = title
    }

    fun hideSoftKey() {
        // With no focused view there is no window token to pass, so nothing happens.
        currentFocus?.let {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    fun openPhoneIntent(phoneNumber: String) {
        // ACTION_DIAL only fills in the dialer, and the user still places the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phoneNumber")))
    }

    fun openEmailClient(email: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Hello There")
        // This check comes first because startActivity throws ActivityNotFoundException when no
        // app handles mailto.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(intent)
        } else {
            showToastMessage(getString(R.string.email_client_error))
        }
    }
}
