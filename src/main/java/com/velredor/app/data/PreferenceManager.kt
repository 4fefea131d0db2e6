/*
 * Persists the signed-in user's session and profile fields in one private SharedPreferences file,
 * reached through a single shared instance. Reads go straight to the SharedPreferences object.
 * Every write goes through one editor created with the class and is flushed by commit, except the
 * premium flag, which uses apply. The login flag gates the profile getters: ownerId, teamId,
 * userName and getSubscriptionDate return their defaults or null whenever it is false. So
 * saveUserInfo only becomes visible through them once isUserLoggedIn is set to true.
 */
package com.velredor.app.data

import android.content.Context
import android.content.SharedPreferences
import com.velredor.app.MyApplication
import com.velredor.app.data.model.User
import java.util.Locale

class PreferenceManager {
    private var preferenceManager: SharedPreferences = MyApplication.context.getSharedPreferences(KEY_PREF_STAG, Context.MODE_PRIVATE)
    /**
     * One editor is reused for all writes, so a commit or apply also flushes any pending edit made
     * through it elsewhere in this class.
     */
    private var editor: SharedPreferences.Editor = preferenceManager.edit()

    var bearerKey: String
        get() = preferenceManager.getString(KEY_BEARER, "")!!
        set(bKey) {
            editor.putString(KEY_BEARER, bKey).commit()
        }

    /**
     * Read from the current default locale on each access rather than stored, for example "fr" on
     * a device set to French.
     */
    val lang: String
        /**
         * Language code of the device default locale.
         *
         * @return Language Code, either en, fr, de...
         */
        get() = Locale.getDefault().language

    fun addPetProfileUrl(photo: String) {
        editor.putString(KEY_PET_PHOTO, photo).commit()
    }

    val petProfileUrl: String?
        /**
         * Stored pet profile image url.
         *
         * @return Pet Photo Url
         */
        get() {
            return preferenceManager.getString(KEY_PET_PHOTO, "")
        }

    fun savePremiumStatus(premiumStatus: Boolean) {
        // Written with apply, so the disk write is asynchronous while the in-memory value is
        // visible at once; the other setters here commit synchronously.
        editor.putBoolean(KEY_PREMIUM, premiumStatus).apply()
    }

    val isPremium: Boolean
        get() {
            return preferenceManager.getBoolean(KEY_PREMIUM, false)
        }

    fun getSettings(): String? = preferenceManager.getString(KEY_SETTINGS, "")

    fun setSettings(records: String) {
        editor.putString(KEY_SETTINGS, records).commit()
    }

    /**
     * Defaults to an empty JSON object string when nothing has been saved, so a caller parsing it
     * as JSON gets an empty object.
     */
    fun getUserData(): String? = preferenceManager.getString(KEY_USER_DATA, "{}")

    /**
     * Saving minimal user records locally yet it helps if we want to persist some user fields that will be used frequently.
     * @param usrData object
     */
    fun setUserData(usrData: String) {
        editor.putString(KEY_USER_DATA, usrData).commit()
    }

    var isUserLoggedIn: Boolean
        get() = preferenceManager.getBoolean(KEY_IS_LOGGED_IN, false)
        /**
         * Function to set user's logged in status; logging out also clears the bearer key
         *
         * @param isLoggedIn condition which indicate whether there is a user logged in or not
         */
        set(isLoggedIn) {
            // The flag is committed before the bearer key is cleared, so logging out runs two
            // separate commits, while setting true leaves the key untouched.
            editor.putBoolean(KEY_IS_LOGGED_IN, isLoggedIn).commit()
            if (!isLoggedIn) {
                bearerKey = ""
            }
        }

    var ownerId: String
        get() {
            // When logged out the stored id is ignored: with owner_id "42" saved and the flag
            // false, this returns "0". An empty stored value also falls back to "0".
            if (!isUserLoggedIn) {
                return DEFAULT_OWNER_ID
            }
            val storedValue = preferenceManager.getString(KEY_OWNER_ID, "")
            return if (storedValue.isNullOrEmpty()) DEFAULT_OWNER_ID else storedValue
        }
        set(id) {
            editor.putString(KEY_OWNER_ID, id).commit()
        }

    var teamId: String
        get() {
            if (!isUserLoggedIn) {
                return DEFAULT_TEAM_ID
            }
            val storedValue = preferenceManager.getString(KEY_TEAM_ID, "")
            return if (storedValue.isNullOrEmpty()) DEFAULT_TEAM_ID else storedValue
        }
        set(id) {
            editor.putString(KEY_TEAM_ID, id).commit()
        }

    var userName: String
        get() {
            // Same gating as ownerId: being logged out, or having a missing or empty name, yields
            // "No Name".
            if (!isUserLoggedIn) {
                return DEFAULT_USER_NAME
            }
            val storedValue = preferenceManager.getString(KEY_USER_NAME, "")
            return if (storedValue.isNullOrEmpty()) DEFAULT_USER_NAME else storedValue
        }
        set(name) {
            editor.putString(KEY_USER_NAME, name).commit()
        }

    fun getSubscriptionDate(): String? {
        if (!isUserLoggedIn) {
            return null
        }
        // The null default means null comes back when logged out, when no date was saved, or when
        // an empty string was saved.
        val storedValue = preferenceManager.getString(KEY_SUBSCRIPTION_DATE, null)
        return storedValue?.takeIf { it.isNotEmpty() }
    }

    fun setSubscriptionDate(date: String) {
        editor.putString(KEY_SUBSCRIPTION_DATE, date).commit()
    }

    fun saveUserInfo(user: User) {
        // A null id, team_id or premium_purchase keeps whatever was stored before, while the name
        // is always overwritten.
        user.id?.let {
            ownerId = it
        }

        user.team_id?.let {
            teamId = it
        }

        userName = user.name

        // Only the exact string "1" marks premium; "0", "true" or null all store false.
        savePremiumStatus(user.premium_active == "1")

        user.premium_purchase?.let {
            setSubscriptionDate(it)
        }

    }

    /**
     * Removes the profile keys in one commit but leaves the login flag, bearer key, settings, user
     * data and pet photo in place.
     */
    fun clearUserInfo() {
        editor.remove(KEY_OWNER_ID)
            .remove(KEY_TEAM_ID)
            .remove(KEY_USER_NAME)
            .remove(KEY_SUBSCRIPTION_DATE)
            .remove(KEY_PREMIUM)
            .commit()
    }


    /**
     * The instance is built when the companion is first initialised, which reads
     * MyApplication.context at that moment.
     */
    companion object {
        private const val KEY_PREMIUM = "premium_user"
        private const val KEY_SETTINGS = "settings"
        private const val KEY_BEARER = "bearer_key"
        private const val KEY_PET_PHOTO = "pet_photo"
        private const val KEY_PREF_STAG = "velredor_app"
        private const val KEY_IS_LOGGED_IN = "is_logged_in"
        private const val KEY_USER_DATA = "user_data"
        private const val KEY_OWNER_ID = "owner_id"
        private const val KEY_TEAM_ID = "team_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_SUBSCRIPTION_DATE = "subscription_date"
        private const val DEFAULT_OWNER_ID = "0"
        private const val DEFAULT_TEAM_ID = "0"
        private const val DEFAULT_USER_NAME = "No Name"
        //Static Instance
        val instance: PreferenceManager = PreferenceManager()

        /**
         * Renamed for Java because the instance property already compiles to a getInstance()
         * getter; Java callers use instanceOf(), while Kotlin callers see getInstance().
         */
        @JvmName("instanceOf")
        fun getInstance(): PreferenceManager = instance

    }
}
