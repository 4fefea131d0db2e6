/*
 * Shows a registration form, validates it on the device and hands the entered details to
 * RegisterViewModel, then reacts to what the view model publishes. A button click runs validate()
 * and, if it passes, builds a UserRegister and calls register(). Three LiveData streams come back:
 * the registered user, which closes this screen and opens the next one; a loading flag that shows
 * or hides the progress overlay; and error text shown as a toast. The observers are tied to this
 * activity's lifecycle, so they stop receiving values once it is destroyed.
 */
package com.velredor.app.ui.register

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.velredor.app.R
import com.velredor.app.data.model.User
import com.velredor.app.data.post.UserRegister
import com.velredor.app.ui.jointeam.JoinTeamActivity
import com.velredor.app.ui.main.MainActivity
import com.google.android.material.textfield.TextInputEditText

class RegisterActivity : AppCompatActivity(){

    /**
     * Created through viewModels(), so the same instance is kept across configuration changes and
     * a request already in flight still reports to the recreated activity.
     */
    private val viewModel: RegisterViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register )

        initActions()
        initObservers()
    }

    private fun initObservers() {

        // Runs for each user posted after a successful sign-up. finish() comes before
        // startActivity() so the form is not left on the back stack; the new activity still
        // starts. For example, team_id "0" or "" opens JoinTeamActivity, and "12" opens
        // MainActivity.
        viewModel.signupResult.observe(this, object : Observer<User> {
            override fun onChanged(user: User) {
                Toast.makeText(this@RegisterActivity, R.string.success_message_registration_complete, Toast.LENGTH_SHORT).show()
                finish()
                // Users without a team have to join one before reaching the main screen
                if(user.team_id!=null && user.team_id!!.isNotEmpty() && user.team_id != "0")
                    startActivity(Intent(this@RegisterActivity, MainActivity::class.java))
                else
                    startActivity(Intent(this@RegisterActivity, JoinTeamActivity::class.java))
            }
        })

        // Toggles the full-screen progress overlay while the request runs. GONE rather than
        // INVISIBLE lets the hidden overlay take no space.
        viewModel.loadingVisibility.observe(this, object : Observer<Boolean> {
            override fun onChanged(visibility: Boolean) {
                if(visibility)
                    findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
                else
                    findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE
            }
        })

        // Shows either the server's message or the generic registration-failed text, for
        // LENGTH_LONG so longer server text can be read.
        viewModel.errorMessage.observe(this, object : Observer<String> {
            override fun onChanged(msg: String) {
                Toast.makeText(this@RegisterActivity, msg, Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun initActions() {
        findViewById<Button>(R.id.btn_register_user).setOnClickListener {
            attemptRegistration()
        }
    }

    private fun attemptRegistration() {
        // On failure validate() has already put the error on a field, so nothing is sent.
        if (!validate()) return

        val first_name = findViewById<TextInputEditText>(R.id.et_first_name).text.toString()
        val last_name = findViewById<TextInputEditText>(R.id.et_last_name).text.toString()
        val email = findViewById<TextInputEditText>(R.id.et_email).text.toString()
        val password = findViewById<TextInputEditText>(R.id.et_password).text.toString()
        // The confirmation field is not sent; it is only used by validate().
        val user = UserRegister(first_name, last_name, email, password)
        viewModel.register(user)
    }

    /**
     * Checks the fields top to bottom and stops at the first problem, so only one error shows at a
     * time. For example, an empty last name plus mismatched passwords reports only the last name.
     * TextUtils.isEmpty checks length only, so a field of spaces passes.
     */
    private fun validate(): Boolean {

        val first_name = findViewById<TextInputEditText>(R.id.et_first_name).text.toString()
        val last_name = findViewById<TextInputEditText>(R.id.et_last_name).text.toString()
        val email = findViewById<TextInputEditText>(R.id.et_email).text.toString()
        val password = findViewById<TextInputEditText>(R.id.et_password).text.toString()
        val confirm_password = findViewById<TextInputEditText>(R.id.et_confirm_password).text.toString()


        var focusView: View? = null
        var cancel = false
        if (TextUtils.isEmpty(first_name)) {
            findViewById<TextInputEditText>(R.id.et_first_name).error = getString(R.string.error_message_empty_firstname)
            focusView = findViewById<TextInputEditText>(R.id.et_first_name)
            cancel = true
        } else if (TextUtils.isEmpty(last_name)) {
            findViewById<TextInputEditText>(R.id.et_last_name).error = getString(R.string.error_message_empty_lastname)
            focusView = findViewById<TextInputEditText>(R.id.et_last_name)
            cancel = true
        } else if (TextUtils.isEmpty(email)) {
            findViewById<TextInputEditText>(R.id.et_email).error = getString(R.string.error_message_empty_email)
            focusView = findViewById<TextInputEditText>(R.id.et_email)
            cancel = true
        } else if (TextUtils.isEmpty(password)) {
            findViewById<TextInputEditText>(R.id.et_password).error = getString(R.string.error_message_empty_new_password)
            focusView = findViewById<TextInputEditText>(R.id.et_password)
            cancel = true
        } else if (TextUtils.isEmpty(confirm_password)) {
            findViewById<TextInputEditText>(R.id.et_confirm_password).error = getString(R.string.error_message_empty_confirm_password)
            focusView = findViewById<TextInputEditText>(R.id.et_confirm_password)
            cancel = true
        } else if (password != confirm_password) {
            findViewById<TextInputEditText>(R.id.et_confirm_password).error = getString(R.string.password_match_error_msg)
            focusView = findViewById<TextInputEditText>(R.id.et_confirm_password)
            cancel = true
        }
        if (cancel) {
            // Every branch that sets cancel also sets focusView, so it is non-null here. Focusing
            // the field brings its error into view.
            focusView!!.requestFocus()
            return false
        }

        return true
    }
}
