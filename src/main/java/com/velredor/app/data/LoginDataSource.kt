package com.velredor.app.data

import com.velredor.app.data.model.LoggedInUser
import java.io.IOException
import java.util.UUID

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
class LoginDataSource {

    fun login(username: String, password: String): Result<LoggedInUser> {
        try {
            // Credentials are not checked; a placeholder user with a random id is returned
            val fakeUser = LoggedInUser(UUID.randomUUID().toString(), "Jane Doe")
            return Result.Success(fakeUser)
        } catch (e: Throwable) {
            // Any failure while building the user is returned as Result.Error wrapping an
            // IOException, so this never throws to callers.
            return Result.Error(IOException("Error logging in", e))
        }
    }

    fun logout() {
    }
}
