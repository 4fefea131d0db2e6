package com.velredor.app.util

import android.text.Editable
import android.text.TextWatcher

/**
 * A TextWatcher whose implementers override only the callbacks they need.
 */
interface CustomTextWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
