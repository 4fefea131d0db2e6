/*
 * Launches SplashActivity from a fresh test setup and checks that it starts LoginActivity. It then
 * builds that activity from the very intent the splash screen sent and checks that its username,
 * password and login views exist.
 */
package com.velredor.app

import com.velredor.app.ui.SplashActivity
import com.velredor.app.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun startWithoutSessionShowsLoginForm() {
        val splash = launch(SplashActivity::class.java)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertNotNull(login.findViewById(R.id.username))
        assertNotNull(login.findViewById(R.id.password))
        assertNotNull(login.findViewById(R.id.login))
    }
}
