/*
 * Lets a signed-in user either join a team by code or create a default team and join it, then
 * sends them to the main screen. Button clicks call TeamViewModel, and the observers react to its
 * LiveData. The createTeam flag, shared between the click handlers and the observers, tells the
 * response observer whether a reply answers a create request, so a join must follow, or a join, so
 * the user is saved and the main screen opened. The flag also picks the error text.
 */
package com.velredor.app.ui.jointeam

import android.app.AlertDialog
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.PostCreateTeam
import com.velredor.app.data.model.PostJoinTeam
import com.velredor.app.data.model.Team
import com.velredor.app.ui.BaseActivity
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.util.Utils
import com.google.android.material.textfield.TextInputEditText

class JoinTeamActivity : BaseActivity() {
    private val teamViewModel: TeamViewModel by viewModels()
    /**
     * True only between a create request and its response; it is set back to false as the
     * follow-up join is sent.
     */
    private var createTeam = false
     override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_team)
        initActions()
        initView()
        initObservers()

    }
    private fun initView (){
        val user = Utils.getUser()
        val welcome = getString(R.string.welcome)
        val spannable = SpannableString("$welcome ${user.firstname} ${user.lastname}")
        val fcsRed = ForegroundColorSpan(ContextCompat.getColor(this, R.color.red))
        val fcsGreen = ForegroundColorSpan(ContextCompat.getColor(this, R.color.app_green))
        spannable.setSpan(fcsRed, 0, welcome.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The red span covers exactly the welcome string. The green span starts at the name, one
        // character (the space) after it, and runs to the end.
        spannable.setSpan(fcsGreen, welcome.length + 1, spannable.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        findViewById<TextView>(R.id.tv_user_name).text = spannable
    }
    private fun initActions(){
        findViewById<Button>(R.id.btn_join_team).setOnClickListener{joinTeamAction()}
        findViewById<TextView>(R.id.tv_no_team).setOnClickListener {createDefaultTeam()}
        findViewById<TextView>(R.id.tv_skip_login).setOnClickListener{promptSkipLogin()}

    }

    private fun promptSkipLogin() {
        AlertDialog.Builder(this).setTitle(R.string.alert_title_attention).setMessage(R.string.alert_message_recommend_login).setNegativeButton(R.string.no, null).setPositiveButton(R.string.yes) {dialog, which ->
            gotoMain()
        }.show()
    }

    private fun initObservers() {

        // A code lookup yields a list; the first team found is joined, and an empty list counts as
        // no team found.
        teamViewModel.teamListLiveData.observe(this, {
           if (it.isNotEmpty()) {
               joinTeam(it[0])
           }
            else {
               showError()
           }

        })
        teamViewModel.errorLiveData.observe(this, {
            showError()
        })
        teamViewModel.loadingVisibility.observe(this, {
            showProgress(it)
        })
        // On the create path, createDefaultTeam sets the flag and the create reply arrives here.
        // Its document is used as the new team id for a join, and the flag is cleared. The join
        // reply then takes the else branch, which saves joiningTeamId on the stored user and opens
        // the main screen.
        teamViewModel.responseLiveData.observe(this,{
            val user = Utils.getUser()
            if (createTeam) {
                val postJoinTeam =  PostJoinTeam(user.id!!, it.document)
                teamViewModel.joinTeam(postJoinTeam)
                createTeam = false
            } else {
                showToastMessage(it.message)
                user.team_id = teamViewModel.joiningTeamId
                Utils.setUser(user)
                gotoMain()
            }
        })
    }

    private fun joinTeam(team :Team) {
        val user = Utils.getUser()
        val postJoinTeam =  PostJoinTeam(user.id!!, team.id!!)
        teamViewModel.joinTeam(postJoinTeam)
        createTeam = false
    }

    private fun showProgress(show: Boolean) {
        if (show) {
            findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE
        }
    }

    /**
     * Builds a team name from the stored user name and owner id: the first three letters of each
     * of the first two words, uppercased, then the id and TEAM. For example "abcd efgh" with id 42
     * gives ABCEFG42TEAM, while a single word "kim" gives KIM42TEAM. Words after the second are
     * ignored.
     */
    private fun createDefaultTeam() {
        val pref = PreferenceManager.getInstance()
        val id = pref.ownerId
        val nameArray = pref.userName.split(" ")
        val sb = StringBuilder()
            if (nameArray.size > 1) {
                sb.append(nameArray[0].take(3).uppercase())
                sb.append(nameArray[1].take(3).uppercase())
            } else {
            sb.append(nameArray[0].uppercase())
            }
            sb.append(id).append("TEAM")

        val teamName = sb.toString()
        createTeam = true
        val postTeamCreate = PostCreateTeam(id,teamName)
        teamViewModel.addTeam(postTeamCreate)
        hideSoftKey()
        findViewById<TextView>(R.id.tv_error_message).visibility = View.GONE

    }

    private fun joinTeamAction() {
        // An empty code field stops here with an inline error and focus on the field, so no
        // request is sent.
        if (findViewById<TextInputEditText>(R.id.et_team_id).text.toString().isEmpty()) {
            findViewById<TextInputEditText>(R.id.et_team_id).error = getString(R.string.empty_field)
            findViewById<TextInputEditText>(R.id.et_team_id).requestFocus()
            return
        }
        createTeam = false
        val teamCode = findViewById<TextInputEditText>(R.id.et_team_id).text.toString()
        teamViewModel.getTeam(teamCode)
        hideSoftKey()
        findViewById<TextView>(R.id.tv_error_message).visibility = View.GONE


    }
    private fun gotoMain() {
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the task, so Back from the main screen does not return
        // here.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
        finish()

    }
    private fun showError () {
        // The flag is still true only if the create request itself failed; a failed lookup or a
        // failed join shows no_team_found.
        var message = getString(R.string.no_team_found)
        if (createTeam) {
            message = getString(R.string.request_failed)
        }
        showErrorMessage(message)
    }
    private fun showErrorMessage(message: String) {
        findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_error_message).text = message
    }
}
