package com.velredor.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.SplashActivity
import com.velredor.app.ui.broodmare.BroodMareListFragment
import com.velredor.app.ui.login.LoginActivity
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.ui.settings.SettingsFragment
import com.velredor.app.ui.settings.SettingsViewModel
import com.velredor.app.ui.stallion.StallionFragment
import com.velredor.stub.HorseServer
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.android.controller.ActivityController

/**
 * Base of the app's tests: the server stand-in runs on this machine where the app's web_url
 * setting points, and each test starts signed out.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun signOut() {
        server
        // FileProvider keeps the roots it found first, in an earlier test's files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        with(PreferenceManager.instance) {
            isUserLoggedIn = false
            setUserData("{}")
            clearUserInfo()
        }
    }

    /** Lets the replies still on their way land in this test, not in the next one's start. */
    @After
    fun settle() {
        val end = System.currentTimeMillis() + 5000
        var quiet = 0
        while (quiet < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            val looper = shadowOf(Looper.getMainLooper())
            if (looper.isIdle) quiet++ else { looper.idle(); quiet = 0 }
        }
    }

    fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Runs the main looper until the condition holds, while network replies arrive. */
    fun waitUntil(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** A registered user of the stand-in; with a team, logging in leads straight to MainActivity. */
    class Account(val email: String, val password: String, val id: String, val token: String, var teamId: String)

    fun newAccount(withTeam: Boolean = true): Account {
        // Unique across sandboxes, which share the one stand-in.
        val n = System.nanoTime().toString(36) + accounts.incrementAndGet()
        val email = "breeder$n@mail.example"
        val user = api("user/register", null, JsonObject().apply {
            addProperty("firstname", "Anna"); addProperty("lastname", "Rossi$n")
            addProperty("email", email); addProperty("password", "secret$n")
        })
        val account = Account(email, "secret$n", user["document"].asJsonObject["id"].asString, user["access_token"].asString, "0")
        if (withTeam) {
            val teamId = api("team/add", account, JsonObject().apply {
                addProperty("user_created", account.id); addProperty("name", "TEAM$n")
            })["document"].asString
            api("team/join", account, JsonObject().apply { addProperty("id", account.id); addProperty("team_id", teamId) })
            account.teamId = teamId
        }
        return account
    }

    /** Signs in through the login form, as a user does from the app's start. */
    fun signIn(account: Account = newAccount()): MainActivity = signInController(account).get()

    /** The same, keeping MainActivity's controller, so that it can stop while another screen covers it. */
    fun signInController(account: Account): ActivityController<MainActivity> {
        val splash = launch(SplashActivity::class.java)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        login.type(R.id.username, account.email)
        login.type(R.id.password, account.password)
        login.click(R.id.login)
        var next: Intent? = null
        waitUntil("login") { next = shadowOf(login).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // The mare, stallion and settings tabs each ask for the account as Main starts, and each
        // reply stores the session again: wait for all three, so that they land before a test's
        // own steps (a log out) and not after.
        var tabs: List<ViewModelStoreOwner> = emptyList()
        waitUntil("tabs") {
            tabs = main.get().supportFragmentManager.fragments.filter { it is BroodMareListFragment || it is StallionFragment || it is SettingsFragment }
            tabs.size == 3
        }
        val replies = tabs.map { ViewModelProvider(it, ViewModelProvider.NewInstanceFactory())[SettingsViewModel::class.java] }
        waitUntil("account") { replies.all { it.getUserResult.value != null } }
        return main
    }

    /** Calls the stand-in directly, to set up data that a test's job starts from. */
    fun api(path: String, account: Account?, body: JsonObject? = null): JsonObject {
        val request = Request.Builder().url(BASE + path)
        account?.let { request.header("Authorization", "Bearer " + it.token) }
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        http.newCall(request.build()).execute().use { return JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /** Presses a dialog's positive button; the dialog runs its listener from the main looper. */
    fun pressPositive(dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    companion object {
        /** The app's own setting for its server's address, where the stand-in listens. */
        private val BASE: String get() = MyApplication.context.getString(R.string.web_url)
        private val http = OkHttpClient()
        private val accounts = AtomicInteger()
        private const val STARTED = "velredor.stand-in"
        private val server: Unit by lazy {
            // One stand-in for the whole JVM, whose sandboxes each load this class.
            if (System.getProperty(STARTED) == null) {
                HorseServer(Uri.parse(BASE).port).start()
                System.setProperty(STARTED, BASE)
            }
        }
    }
}
