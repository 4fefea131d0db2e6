/*
 * Runs the user-info and subscription-update requests through HorseApi with RxJava. Each request
 * runs on the io scheduler and its results are delivered on the main thread. Both pipelines set
 * loadingVisibility to true on subscribe and back to false on terminate. Outcomes are exposed to
 * observers only as read-only LiveData, and a failure becomes one generic error string. horseApi
 * is field-injected, so it must be set before either request method is called.
 */
package com.velredor.app.ui.settings

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.PreferenceManager
import com.velredor.app.data.model.User
import com.velredor.app.data.post.SubscriptionPost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class SettingsViewModel : BaseViewModel() {
    @Inject
    lateinit var horseApi: HorseApi

    private val _getUserResult = MutableLiveData<User?>()
    val getUserResult: LiveData<User?> = _getUserResult

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility

    private val _successMessage = MutableLiveData<String>()
    val successMessage: LiveData<String> = _successMessage

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage

    /**
     * A null response leaves all state untouched apart from the loading flag.
     */
    fun getUserInfo(userid: String) {
        horseApi.getUserInfo(Utils.getBearer(), userid)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                { response: JsonObject? -> if (response != null) onRetrievePostUserSuccess(response) },
                { e: Throwable ->
                    Log.e("getDataInquiary", e.message ?: "")
                    // The loading flag is cleared here and again by doOnTerminate, which also runs
                    // on error.
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    /**
     * Unlike getUserInfo, a non-success status here is reported through errorMessage.
     */
    fun updateUserSubscription(subscriptionData: SubscriptionPost) {
        horseApi.updateUserSubscription(Utils.getBearer(), subscriptionData)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                { response: JsonObject? -> if (response != null) onRetrievePostSubscriptionSuccess(response) },
                { e: Throwable ->
                    Log.e("getDataInquiary", e.message ?: "")
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    /**
     * Observers get a fixed resource string; the throwable's message is only logged.
     */
    private fun onRetrievePostUserError() {
        _errorMessage.postValue(MyApplication.context.getString(R.string.request_failed))
    }

    /**
     * Only a "success" status is acted on. Any other status posts nothing, so observers see no
     * change.
     */
    private fun onRetrievePostUserSuccess(response: JsonObject) {
        if (response.get("status").asString == "success") {
            val gson = Gson()
            val document = response.getAsJsonObject("document")
            val user = gson.fromJson(document, User::class.java)

            // Save user data and premium status
            val userData = document.toString()
            // The raw document JSON is stored as-is.
            PreferenceManager.getInstance().setUserData(userData)
            // Premium is true only when premium_active is exactly the string "1"; "0", any other
            // value or a missing field gives false.
            PreferenceManager.getInstance().savePremiumStatus(user.premium_active == "1")

            // Save bearer key if available
            if (response.has("access_token") && !response.get("access_token").isJsonNull) {
                val bearer = response.get("access_token").asString
                if (bearer.isNotEmpty()) {
                    PreferenceManager.getInstance().bearerKey = bearer
                }
            }
            _successMessage.postValue((response.get("message").asString))

            // Posted last, after preferences are written, so observers that read the stored data
            // see the new values.
            _getUserResult.postValue(user)
        }
    }

    private fun onRetrievePostSubscriptionSuccess(response: JsonObject) {
        if (response.get("status").asString == "success") {
            _successMessage.postValue((response.get("message").asString))
        } else {
            onRetrievePostUserError();
        }
    }

    /**
     * postValue can be called from any thread; it delivers the value on the main thread.
     */
    private fun onRetrieveUserPostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrieveUserPostStart() {
        _loadingVisibility.postValue(true)
    }
}
