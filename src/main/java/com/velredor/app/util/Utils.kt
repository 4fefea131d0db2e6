package com.velredor.app.util

import com.velredor.app.MyApplication
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.User
import com.google.gson.Gson

object Utils {
    /**
     * The stored access token, sent as the Authorization header; empty while logged out.
     */
    fun getBearer(): String = "Bearer " + PreferenceManager.instance.bearerKey

    /**
     * The stored user; with nothing stored every field but name is null.
     */
    fun getUser(): User = Gson().fromJson(PreferenceManager.instance.getUserData(), User::class.java)

    fun setUser(user: User) {
        PreferenceManager.instance.setUserData(Gson().toJson(user))
        PreferenceManager.instance.saveUserInfo(user)
    }

    /**
     * The string resource with this name, or null when there is none.
     */
    fun getStringResourceByName(name: String): String? {
        val context = MyApplication.context
        val id = context.resources.getIdentifier(name, "string", context.packageName)
        return if (id == 0) null else context.getString(id)
    }
}
