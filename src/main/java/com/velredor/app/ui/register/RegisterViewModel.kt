/*
 * Sends a registration request through HorseApi and turns the JSON reply into LiveData for the
 * screen. The call runs on an IO thread, and results are observed on the main thread. Loading is
 * shown on subscribe and hidden on termination. A "success" status stores the token and user data
 * in PreferenceManager before the User is posted. Any other status, or a failed request, posts an
 * error message instead.
 */
package com.velredor.app.ui.register

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.User
import com.velredor.app.data.post.UserRegister
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class RegisterViewModel: BaseViewModel() {

    @Inject
    lateinit var horseApi: HorseApi

    /**
     * Holds the request's Disposable so onCleared can cancel it.
     */
    private var subscription: Disposable? = null

    private val _loadingVisibility: MutableLiveData<Boolean> = MutableLiveData()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    /**
     * Carries both server-supplied messages and the local fallback text.
     */
    val errorMessage: MutableLiveData<String> = MutableLiveData()

    private val _signupResult: MutableLiveData<User> = MutableLiveData()
    val signupResult: LiveData<User>
        get() = _signupResult

    fun register(user: UserRegister) {
        subscription = horseApi.postRegister(user)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe ({
                // A null response body is ignored, so neither a result nor an error is posted.
                response -> response?.let {
                    onRetrievePostUserSuccess(it)
                }
            }, { e->
                Log.e("RegisterViewModel", e.message ?: "")
                // A network or parsing failure always shows the generic message, not any server
                // text.
                _loadingVisibility.postValue(false)
                errorMessage.postValue(MyApplication.context.getString(R.string.error_message_registration_failed))
            })
    }

    private fun onRetrievePostUserSuccess(response: JsonObject) {
        val ctx = MyApplication.context
        // A missing or JSON-null status yields null, so anything other than the exact string
        // "success" takes the error branch.
        val status =
            if (response.get("status") == null) null else response.get("status").takeUnless { it.isJsonNull }?.asString
        if (status == "success") {
            val gson = Gson()

            var document = response.getAsJsonObject("document")
            val user = gson.fromJson(
                document,
                User::class.java
            )
            // A missing or null token becomes "", and only a non-empty token replaces the stored
            // bearerKey, so an empty token leaves any earlier key in place.
            var token = if (response.get("access_token") == null) null else response.get("access_token").takeUnless { it.isJsonNull }?.asString
            if(token==null) token = ""
            val prefMgr = PreferenceManager.instance
            if(token.isNotEmpty())
                prefMgr.bearerKey = token
            // The raw document JSON and the parsed User are both persisted, and login is marked,
            // before the result is posted.
            prefMgr.setUserData(document.toString())
            prefMgr.isUserLoggedIn = true
            prefMgr.saveUserInfo(user)
            _signupResult.postValue(user)
        } else {
            var msg =
                if (response.get("message") == null) null else response.get("message").takeUnless { it.isJsonNull }?.asString
            // A missing or null message falls back to the generic registration-failed text.
            if(msg==null) msg = ctx.getString(R.string.error_message_registration_failed)
            errorMessage.postValue(msg)
        }
    }

    private fun onRetrieveUserPostStart() {
        _loadingVisibility.postValue(true)
    }

    private fun onRetrieveUserPostFinish() {
        _loadingVisibility.postValue(false)
    }

    override fun onCleared() {
        // Cancels a request still running when the view model is cleared, so its callbacks do not
        // run afterwards.
        subscription?.dispose()
    }
}
