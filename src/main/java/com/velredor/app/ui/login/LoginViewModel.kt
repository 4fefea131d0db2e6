/*
 * Validates login input, calls the login endpoint on an IO thread and exposes the outcome as
 * LiveData for the screen. Empty fields are rejected before any request is made, each case with
 * its own message. A reply whose status is "success" has its document mapped to a User and stored
 * through PreferenceManager along with any access token, then posted to loginResult. Any other
 * reply, or a request error, ends as a string on errorMessage.
 */
package com.velredor.app.ui.login

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.User
import com.velredor.app.data.post.LoginPost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import retrofit2.HttpException

class LoginViewModel: BaseViewModel() {
    /**
     * This must be injected before login is called, or reading the lateinit property throws.
     */
    @Inject
    lateinit var horseApi: HorseApi
    private val _loginResult = MutableLiveData<User>()
    val loginResult: LiveData<User> = _loginResult
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility
    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    fun login(username: String, password: String) {
        val context = MyApplication.context
        // This is checked first so that two empty fields give the combined message rather than the
        // username one.
        if (username.isEmpty() && password.isEmpty()) {
            _errorMessage.postValue(context.getString(R.string.error_message_no_username_passsord))
            return
        }

        if (username.isEmpty()) {
            _errorMessage.postValue(context.getString(R.string.error_message_empty_username))
            return
        }

        if (password.isEmpty()) {
            _errorMessage.postValue(context.getString(R.string.error_message_empty_password))
            return
        }

        // The loader is shown on subscribe and hidden on completion or error, and only non-null
        // replies reach the success parser.
        horseApi.login(LoginPost(username, password))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _loadingVisibility.postValue(true) }
            .doOnTerminate { _loadingVisibility.postValue(false) }
            .subscribe({ data ->
                // onNext
                if (data != null) {
                    onRetrievePostUserSuccess(data)
                }
            }, { error ->
                // onError
                Log.e("LoginViewModel", error.message ?: "")
                _loadingVisibility.postValue(false)
                // Only an HTTP 401 gets the authentication message; any other error, such as a
                // network failure or another status, falls back to login_failed.
                var errorMsg = if (error is HttpException && error.code() == 401) {
                    context.getString(R.string.error_message_authentication_failed)
                } else {
                    context.getString(R.string.login_failed)
                }
                _errorMessage.postValue(errorMsg)
            }
            )
    }

    private fun onRetrievePostUserSuccess(response: JsonObject) {
        val context = MyApplication.context
        val status = response.get("status")?.let { if (it.isJsonNull) null else it.asString }
        if (status == "success") {
            val gsonObj = Gson()
            var usrJson = response.getAsJsonObject("document")
            val user = gsonObj.fromJson(usrJson, User::class.java)
            var accessToken = response.get("access_token")?.let { if (it.isJsonNull) null else it.asString }
            // A missing or JSON-null token becomes empty, so the check below leaves any stored
            // bearerKey unchanged.
            if (accessToken == null) {
                accessToken = ""
            }
            with(PreferenceManager.getInstance()) {
                if (accessToken.isNotEmpty()) {
                    bearerKey = accessToken
                }
                // All preference writes finish before loginResult is posted, so an observer
                // reacting to it reads a logged-in state.
                setUserData(usrJson.toString())
                isUserLoggedIn = true
                saveUserInfo(user)
            }
            this._loginResult.postValue(user)
        } else {
            // The server's message is shown when present; when it is absent or JSON null, the
            // generic text is used.
            var errorMsg = response.get("message")?.let { if (it.isJsonNull) null else it.asString }
            if (errorMsg == null)
                errorMsg = context.getString(R.string.login_failed)
            _errorMessage.postValue(errorMsg)
        }
    }
}
