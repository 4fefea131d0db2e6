/*
 * Sends the typed username and password to LoginViewModel when login is pressed. It shows the view
 * model's loading flag as the progress bar and each error as a long toast. On a login result it
 * opens the next screen and finishes, so Back does not lead to the form again. The register button
 * only starts RegisterActivity and leaves this form beneath it.
 */
package com.velredor.app.ui.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.ui.jointeam.JoinTeamActivity
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.ui.register.RegisterActivity
import com.google.android.material.textfield.TextInputEditText

/**
 * Login form: the view model checks the fields and signs in; on success the user goes on to the
 * main screen, or to team joining when without a team, as after registration.
 */
class LoginActivity : AppCompatActivity() {

    /**
     * Scoped to this activity by viewModels(), so the same instance survives configuration
     * changes.
     */
    private val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        findViewById<Button>(R.id.login).setOnClickListener {
            viewModel.login(
                findViewById<TextInputEditText>(R.id.username).text.toString(),
                findViewById<TextInputEditText>(R.id.password).text.toString()
            )
        }
        findViewById<Button>(R.id.register).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }

        viewModel.loadingVisibility.observe(this) {
            findViewById<ProgressBar>(R.id.loading).visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.errorMessage.observe(this) {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        }
        viewModel.loginResult.observe(this) { user ->
            val team = user.team_id
            // A team counts only when team_id is neither null, empty nor "0": "12" opens
            // MainActivity, while null, "" or "0" opens JoinTeamActivity.
            val next = if (!team.isNullOrEmpty() && team != "0") MainActivity::class.java else JoinTeamActivity::class.java
            startActivity(Intent(this, next))
            finish()
        }
    }
}
