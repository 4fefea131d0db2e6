package com.velredor.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.velredor.app.data.PreferenceManager
import com.velredor.stub.HorseServer
import java.net.BindException
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the server stand-in runs on this machine where the app's web_url
 * setting points, and each test starts signed out.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun signOut() {
        server
        with(PreferenceManager.instance) {
            isUserLoggedIn = false
            setUserData("{}")
            clearUserInfo()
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

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    companion object {
        private val server: Unit by lazy {
            // Another sandbox of this JVM may have started it already.
            try { HorseServer().start() } catch (e: BindException) { }
        }
    }
}
