/*
 * Builds the settings screen: team code, app version, subscription status, and buttons that open
 * web pages or the mail client, share an invite, open the subscribe screen or log out.
 * onViewCreated wires LiveData observers and click listeners first, then requests fresh user
 * details from SettingsViewModel and team details from the activity-scoped TeamViewModel. It draws
 * the screen once from stored data and redraws the subscription section when the refreshed user
 * arrives. Every view lookup goes through requireView(), so these steps only work while the
 * fragment's view exists.
 */
package com.velredor.app.ui.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.Team
import com.velredor.app.data.model.User
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.jointeam.TeamViewModel
import com.velredor.app.ui.login.LoginActivity
import com.velredor.app.util.K
import com.velredor.app.util.Utils
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class SettingsFragment : BaseFragment() {
    // Shared with the hosting activity
    private val teamViewModel: TeamViewModel by viewModels({ requireActivity() })
    /**
     * Scoped to this fragment and created through its no-argument constructor.
     */
    private val settingsModel by viewModels<SettingsViewModel> { ViewModelProvider.NewInstanceFactory() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initObservers()
        initListeners()
        loadUserInfo()
        // Draws from whatever user and premium state is already stored; the getUserResult observer
        // redraws the subscription part once the request returns.
        updateView()
        updateSubscriptionView()
    }

    private fun initObservers() {
        // The posted User is ignored. The redraw reads the premium flag and purchase date from
        // stored data, which the view model updates before it posts.
        settingsModel.getUserResult.observe(viewLifecycleOwner) { _: User? -> updateSubscriptionView() }
        settingsModel.errorMessage.observe(
            viewLifecycleOwner
        ) { message: String? -> showMessageToast(message!!) }

        // share_team_id is the field the invite button reads when it is clicked.
        teamViewModel.teamDetailsLiveData.observe(viewLifecycleOwner) { team: Team ->
            requireView().findViewById<TextView>(R.id.share_team_id).text = team.code
        }

        // Team errors and settings errors both end up as the same kind of toast.
        teamViewModel.errorLiveData.observe(viewLifecycleOwner) { message: String? ->
            showMessageToast(
                message!!
            )
        }
    }

    private fun initListeners() {
        requireView().findViewById<Button>(R.id.btn_logout).setOnClickListener { view: View? ->
            showLogoutDialog()
        }

        // Support email
        requireView().findViewById<Button>(R.id.btn_support_email)
            .setOnClickListener { view: View? -> openEmailClient("support@mail.example") }
        // Website
        requireView().findViewById<Button>(R.id.btn_website).setOnClickListener { view: View? ->
            openWebsite("http://www.breeder.example/")
        }

        // Invite
        requireView().findViewById<Button>(R.id.btn_invite).setOnClickListener { view: View? ->
            val shareIntent = Intent(Intent.ACTION_SEND)
            // The body string is used as a format string with the team code as its only argument.
            // If team details have not loaded, the text view's current contents are used instead.
            val body = getString(R.string.invite_text_body)
            val teamId = requireView().findViewById<TextView>(R.id.share_team_id).text
            val message = String.format(body, teamId)
            shareIntent.putExtra(Intent.EXTRA_TEXT, message)
            shareIntent.type = "text/plain"
            startActivity(Intent.createChooser(shareIntent, "Share Via"))
        }

        // End User Agreement
        requireView().findViewById<Button>(R.id.btn_end_user).setOnClickListener { view: View? ->
            openWebsite("https://www.apple.com/legal/internet-services/itunes/dev/stdeula/")
        }

        // Privacy Policy
        requireView().findViewById<Button>(R.id.btn_privacy).setOnClickListener { view: View? ->
            openWebsite("https://www.iubenda.com/privacy-policy/PRIVACY_POLICY_ID")
        }

        // Subscribe Now
        requireView().findViewById<Button>(R.id.btn_subscribe_now)
            .setOnClickListener { view: View? ->
                val intent = Intent(activity, SubscribeActivity::class.java)
                startActivity(intent)
            }
    }

    /**
     * A request is made only when the stored user has an id; otherwise the screen keeps its stored
     * state.
     */
    private fun loadUserInfo() {
        val user = Utils.getUser()
        user.id?.let { settingsModel.getUserInfo(it) }
    }

    private fun updateView() {
        // Team
        val team = Utils.getUser().team_id
        // "0" counts as no team, the same as null or empty. For example, a team_id of "0" shows
        // the guest text and hides ll_team_info.
        if (!team.isNullOrEmpty() && team != "0") {
            requireView().findViewById<LinearLayout>(R.id.ll_team_info).visibility =
                View.VISIBLE
            Log.e("HORSEAPP", "team ID: $team")
            teamViewModel.getTeamDetails(team) // Fetch team details
        } else {
            requireView().findViewById<TextView>(R.id.tv_team_code).text =
                getString(R.string.no_team_guest_user)
            requireView().findViewById<LinearLayout>(R.id.ll_team_info).visibility = View.GONE
        }

        // Version
        val pInfo =
            requireActivity().packageManager.getPackageInfo(
                requireActivity().packageName, PackageManager.GET_ACTIVITIES
            )

        requireView().findViewById<TextView>(R.id.tv_version)
            .setText(getString(R.string.version) + " " + pInfo.versionName)
    }

    private fun updateSubscriptionView() {
        // The premium branch hides the subscribe button and builds a text made of the status, the
        // purchase date and the renewal price.
        if (PreferenceManager.getInstance().isPremium) {
            requireView().findViewById<Button>(R.id.btn_subscribe_now).visibility = View.GONE
            val formattedDate = formatSubscriptionDate(Utils.getUser().premium_purchase)
            // Falls back to a string resource while SubscribeActivity has no cached price.
            val price = SubscribeActivity.cachedFormattedPrice
                ?: getString(R.string.subscription_price_fallback)
            val message = buildString {
                append(getString(R.string.subscription_active))
                // If the date formats to "", the active label is followed directly by ". ".
                append(formattedDate)
                append(". ")
                append(getString(R.string.subscription_renew_label))
                append(" ")
                append(getString(R.string.subscription_at_price, price))
            }
            requireView().findViewById<TextView>(R.id.tv_subscription_msg).text = message
        } else {
            requireView().findViewById<TextView>(R.id.tv_subscription_msg)
                .setText(R.string.no_subscribe_msg)
            requireView().findViewById<Button>(R.id.btn_subscribe_now).visibility = View.VISIBLE
        }
    }

    /**
     * Returns "" for null or blank input, for values starting with "0000", and for text the long
     * API format cannot parse. Otherwise the parsed date is rendered as two-digit day, two-digit
     * month and four-digit year, separated by slashes.
     */
    private fun formatSubscriptionDate(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        if (raw.startsWith("0000")) return ""

        return try {
            val apiFormat = K.getDateFormatLong()
            // Locale.US keeps the digits ASCII whatever the device locale is.
            val outputFormat = SimpleDateFormat("dd/MM/yyyy", Locale.US)
            val parsed = apiFormat.parse(raw)
            parsed?.let { outputFormat.format(it) } ?: ""
        } catch (e: ParseException) {
            ""
        }
    }

    private fun openWebsite(url: String) {
        // ACTION_VIEW lets the system choose a handler for the URI.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    private fun showLogoutDialog() {
        // Nothing changes unless the user confirms. Cancel only dismisses the dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.logout_message)
            .setPositiveButton(android.R.string.ok) { dialog: DialogInterface?, which: Int ->
                // logout
                val manager = PreferenceManager.getInstance()
                // The login flag is cleared, the stored user is replaced with an empty JSON
                // object, and the remaining user info is wiped before the login screen opens.
                manager.isUserLoggedIn = false
                manager.setUserData("{}")
                manager.clearUserInfo()
                val intent = Intent(activity, LoginActivity::class.java)
                // CLEAR_TASK together with NEW_TASK removes the current task's activities, so Back
                // cannot return to this screen after logout.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
            .setNegativeButton(R.string.cancel) { dialogInterface: DialogInterface?, i: Int -> }
            .show()
    }
}
