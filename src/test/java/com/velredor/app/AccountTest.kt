package com.velredor.app

import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.SplashActivity
import com.velredor.app.ui.login.LoginActivity
import com.velredor.app.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class AccountTest : AppTest() {
    private fun loginForm(): LoginActivity {
        val splash = launch(SplashActivity::class.java)
        return Robolectric.buildActivity(LoginActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
    }

    @Test
    fun loginStoresSessionAndOpensMain() {
        val account = newAccount()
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
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(login.getString(R.string.error_message_empty_password), ShadowToast.getTextOfLatestToast())

        login.type(R.id.password, "wrong")
        login.click(R.id.login)
        waitUntil { ShadowToast.getTextOfLatestToast() == login.getString(R.string.error_message_authentication_failed) }
        assertEquals(null, shadowOf(login).nextStartedActivity)
    }
}
