/*
 * Drives the account flows through the real screens against the local test server: login,
 * registration, team joining, creating or skipping, the tabs, settings, logout and subscribing.
 * Tests move between screens by taking the intent an activity started from its shadow and building
 * that activity, so navigation is checked by the intent's class name. Steps that depend on a
 * server reply go through waitUntil. Checks made on the device alone, such as empty fields, are
 * asserted right after the click.
 */
package com.velredor.app

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.SplashActivity
import com.velredor.app.ui.jointeam.JoinTeamActivity
import com.velredor.app.ui.login.LoginActivity
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.ui.register.RegisterActivity
import com.velredor.app.ui.settings.SubscribeActivity
import com.velredor.app.util.Utils
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    /**
     * Begins at SplashActivity, which starts LoginActivity because AppTest signs out before each
     * test; the login screen is built from that intent.
     */
    private fun loginForm(): LoginActivity {
        val splash = launch(SplashActivity::class.java)
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    @Test
    fun loginStoresSessionAndOpensMain() {
        val account = newAccount()
        // signIn already waits for MainActivity and its tab replies, so the stored session can be
        // checked at once: a token, the user JSON with this id, and the team id.
        signIn(account)
        assertTrue(PreferenceManager.instance.bearerKey.isNotEmpty())
        assertEquals(account.id, Utils.getUser().id)
        assertEquals(account.teamId, PreferenceManager.instance.teamId)
    }

    @Test
    fun loginRejectsEmptyFieldsAndWrongPassword() {
        val account = newAccount()
        val login = loginForm()
        login.type(R.id.username, account.email)
        login.click(R.id.login)
        // Only the username was typed, so the message expected is the empty-password one.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(login.getString(R.string.error_message_empty_password), ShadowToast.getTextOfLatestToast())

        login.type(R.id.password, "wrong")
        login.click(R.id.login)
        // A wrong password reaches the server; its authentication-failed message is awaited, and
        // no screen may have been started.
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.error_message_authentication_failed) }
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }

    private fun registerForm(): RegisterActivity {
        val login = loginForm()
        // Reaches registration the way a user does, through the login screen's register button.
        login.click(R.id.register)
        return Robolectric.buildActivity(RegisterActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
    }

    private fun fillRegisterForm(form: RegisterActivity, email: String, password: String, confirm: String) {
        form.type(R.id.et_first_name, "Marco")
        form.type(R.id.et_last_name, "Bianchi")
        form.type(R.id.et_email, email)
        form.type(R.id.et_password, password)
        form.type(R.id.et_confirm_password, confirm)
    }

    /** Signs in an account without a team, which leads to the team screen. */
    private fun joinTeamScreen(): JoinTeamActivity {
        // Without a team the account keeps team id "0", which LoginActivity treats as no team.
        val account = newAccount(withTeam = false)
        val login = loginForm()
        login.type(R.id.username, account.email)
        login.type(R.id.password, account.password)
        login.click(R.id.login)
        var next: Intent? = null
        waitUntil("team screen") { next = shadowOf(login).nextStartedActivity; next != null }
        assertEquals(JoinTeamActivity::class.java.name, next!!.component!!.className)
        return Robolectric.buildActivity(JoinTeamActivity::class.java, next).setup().get()
    }

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each poll inside waitUntil
     * sees only newly started screens and a true result is seen once.
     */
    private fun startedMain(activity: android.app.Activity): Boolean =
        shadowOf(activity).nextStartedActivity?.component?.className == MainActivity::class.java.name

    @Test
    fun registerCreatesUserAndGoesToTeamScreen() {
        val form = registerForm()
        // nanoTime keeps the address unique across runs against the same server.
        fillRegisterForm(form, "new${System.nanoTime()}@mail.example", "pw123", "pw123")
        form.click(R.id.btn_register_user)
        var next: Intent? = null
        waitUntil("registration") { next = shadowOf(form).nextStartedActivity; next != null }
        assertEquals(JoinTeamActivity::class.java.name, next!!.component!!.className)
        // Registration stores the user and the token just as login does.
        assertEquals("Marco", Utils.getUser().firstname)
        assertTrue(PreferenceManager.instance.bearerKey.isNotEmpty())
    }

    @Test
    fun registerReportsFirstEmptyFieldMismatchAndServerRefusal() {
        val form = registerForm()
        form.click(R.id.btn_register_user)
        // With every field empty, only the first name carries an error, checked right after the
        // click with no wait.
        assertEquals(form.getString(R.string.error_message_empty_firstname), form.findViewById<EditText>(R.id.et_first_name).error)

        fillRegisterForm(form, "x${System.nanoTime()}@mail.example", "pw123", "pw124")
        form.click(R.id.btn_register_user)
        // The passwords "pw123" and "pw124" differ, so the error lands on the confirm field.
        assertEquals(form.getString(R.string.password_match_error_msg), form.findViewById<TextInputEditText>(R.id.et_confirm_password).error)

        // An e-mail already registered is refused by the server with its message.
        fillRegisterForm(form, newAccount().email, "pw123", "pw123")
        form.click(R.id.btn_register_user)
        // Any toast ends the wait, after which the form must still be open.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(form.isFinishing)
    }

    @Test
    fun joinTeamByItsCode() {
        val owner = newAccount()
        // The joining code is read from the owner's team document on the server.
        val code = api("team/" + owner.teamId, owner)["document"].asJsonObject["code"].asString
        val screen = joinTeamScreen()
        val welcome = screen.findViewById<TextView>(R.id.tv_user_name).text as Spanned
        // The span starting last marks the user's name; the account was registered as "Anna Rossi"
        // followed by its unique suffix, hence startsWith.
        val name = welcome.getSpans(0, welcome.length, ForegroundColorSpan::class.java).maxByOrNull { welcome.getSpanStart(it) }!!
        assertTrue(welcome.substring(welcome.getSpanStart(name)).startsWith("Anna Rossi"))
        screen.type(R.id.et_team_id, code)
        screen.click(R.id.btn_join_team)
        waitUntil("join") { startedMain(screen) }
        // Joining gives the stored user the owner's team id.
        assertEquals(owner.teamId, Utils.getUser().team_id)
    }

    @Test
    fun joinTeamWithUnknownCodeShowsNoTeamFound() {
        val screen = joinTeamScreen()
        screen.type(R.id.et_team_id, "NOSUCH")
        screen.click(R.id.btn_join_team)
        val error = screen.findViewById<TextView>(R.id.tv_error_message)
        // An unknown code only sets the error text; nothing is started.
        waitUntil("error") { error.text == screen.getString(R.string.no_team_found) }
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun createOwnTeam() {
        val screen = joinTeamScreen()
        // tv_no_team creates a team for the user, whose new id must be set, must not be "0" and
        // must equal PreferenceManager's teamId.
        screen.click(R.id.tv_no_team)
        waitUntil("team created") { startedMain(screen) }
        val team = Utils.getUser().team_id!!
        assertTrue(team.isNotEmpty() && team != "0")
        assertEquals(team, PreferenceManager.instance.teamId)
    }

    @Test
    fun skipTeamStep() {
        val screen = joinTeamScreen()
        screen.click(R.id.tv_skip_login)
        // Skipping asks for confirmation; pressPositive idles the looper, so MainActivity's start
        // is seen without waiting.
        pressPositive()
        assertTrue(startedMain(screen))
    }

    @Test
    fun tabsSwitchPages() {
        val main = signIn()
        val pager = main.findViewById<ViewPager>(R.id.viewpager)
        // Pairs of tab id and expected pager index; ending on tab_1 checks the way back to page 0.
        listOf(R.id.tab_2 to 1, R.id.tab_3 to 2, R.id.tab_4 to 3, R.id.tab_1 to 0).forEach { (tab, page) ->
            main.click(tab)
            assertEquals(page, pager.currentItem)
        }
    }

    @Test
    fun settingsShowsSubscriptionAndTeamCodeAndInviteSharesIt() {
        val account = newAccount()
        val code = api("team/" + account.teamId, account)["document"].asJsonObject["code"].asString
        // Marks the account premium on the server; the settings tab must show the purchase time as
        // day/month/year followed by more text.
        api("user/subscription", account, JsonObject().apply {
            addProperty("id", account.id); addProperty("premium_active", "1"); addProperty("premium_purchase", "2025-03-14 10:00:00")
        })
        val main = signIn(account)
        main.click(R.id.tab_4)
        assertTrue(main.findViewById<TextView>(R.id.tv_subscription_msg).text.startsWith("Subscription active since 14/03/2025. "))
        // The team code fills in later than the tab, so it is awaited.
        waitUntil("team code") { main.findViewById<TextView>(R.id.share_team_id).text.toString() == code }
        main.click(R.id.btn_invite)
        val chooser = shadowOf(main).nextStartedActivity
        // The invite opens a chooser; the ACTION_SEND it wraps must carry the team code in its
        // text.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    @Test
    fun logoutClearsSessionAndReturnsToLogin() {
        val main = signIn()
        main.click(R.id.tab_4)
        main.click(R.id.btn_logout)
        pressPositive()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        // An empty bearer key and a stored user without an id show the session is gone.
        assertEquals("", PreferenceManager.instance.bearerKey)
        assertNull(Utils.getUser().id)
        // The next start finds no session.
        val splash = launch(SplashActivity::class.java)
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun settingsLinksStartTheirIntents() {
        val main = signIn()
        main.click(R.id.tab_4)
        // Without a mail app the support button reports it; with one it opens it.
        main.click(R.id.btn_support_email)
        // No app is registered for mailto yet, so the error toast is expected.
        assertEquals(main.getString(R.string.email_client_error), ShadowToast.getTextOfLatestToast())
        // Registers a mail app for mailto, so the same click now starts ACTION_SENDTO.
        shadowOf(main.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
        main.click(R.id.btn_support_email)
        assertEquals(Intent.ACTION_SENDTO, shadowOf(main).nextStartedActivity.action)
        // Each of the three link buttons opens a VIEW intent whose scheme starts with http.
        listOf(R.id.btn_website, R.id.btn_end_user, R.id.btn_privacy).forEach {
            main.click(it)
            val link = shadowOf(main).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, link.action)
            assertTrue(link.data!!.scheme!!.startsWith("http"))
        }
    }

    @Test
    fun subscribeStaysUnpaidWhenBillingIsUnavailable() {
        val main = signIn()
        main.click(R.id.tab_4)
        main.click(R.id.btn_subscribe_now)
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SubscribeActivity::class.java.name, next.component!!.className)
        val subscribe = Robolectric.buildActivity(SubscribeActivity::class.java, next).setup().get()
        // With billing unavailable, pressing subscribe shows request_failed and the account stays
        // not premium.
        subscribe.click(R.id.btn_subscribe_now)
        assertEquals(subscribe.getString(R.string.request_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(PreferenceManager.instance.isPremium)
    }
}
