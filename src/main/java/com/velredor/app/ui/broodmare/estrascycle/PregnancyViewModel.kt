/*
 * Sends create, update and delete requests for pregnancy cycles through horseApi with the bearer
 * token from Utils. Each request runs on the IO scheduler and delivers its result on the main
 * thread. loadingVisibility turns true when a request is subscribed and false when it terminates.
 * Create and delete replies are JsonObjects whose "document" text goes to messageLiveData once
 * isSuccess accepts them; update replies are PostResponse objects whose message is posted
 * directly. Any failure posts the localized network error string to errorLiveData.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class PregnancyViewModel : BaseViewModel() {

    /**
     * Declared lateinit, so calling any request method before this field is set throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * The mutable holders stay private and are exposed as read-only LiveData, so only this view
     * model publishes values.
     */
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility
    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String> = _errorLiveData
    private val _messageLiveData = MutableLiveData<String>()
    val messageLiveData: LiveData<String> = _messageLiveData

    fun addTherapyCategory() {
    }

    fun addPregnancyCycle(pregnancyCycle: PregnancyCycle) {
        val bearer = Utils.getBearer()
        horseApi.addPregnancyCycle(bearer, pregnancyCycle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let {
                        // A null response is skipped, so no message or error is posted; the
                        // loading flag is still cleared by doOnTerminate.
                        onPostPregnancyCycleSuccess(it)
                    }
                }
            ) {
                Log.e("getDataInquiary", it.message ?: "")
                onErrorPostPregnancyCycle()
            }
    }

    fun updatePregnancyCycle(cycle: PregnancyCycle) {
        val bearer = Utils.getBearer()
        horseApi.updatePregnancyCycle(bearer, cycle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let {
                        // Update has its own handler because its reply is a PostResponse rather
                        // than the JsonObject that create and delete return.
                        onPostPregnancyCycleUpdate(response)
                    }
                }
            ) {
                Log.e("getDataInquiary", it.message ?: "")
                onErrorPostPregnancyCycle()
            }

    }

    fun deletePregnancyCycle(deletePost: DeletePost) {
        val bearer = Utils.getBearer()
        horseApi.deletePregnancyCycle(bearer, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let {
                        // Delete reuses the create handler, so its reply must also carry a
                        // "document" member.
                        onPostPregnancyCycleSuccess(it)
                    }
                }
            ) {
                Log.e("getDataInquiary", it.message ?: "")
                onErrorPostPregnancyCycle()
            }

    }


    private fun onErrorPostPregnancyCycle() {
        // The shown text comes from app resources through MyApplication.context; the throwable's
        // message only reaches the log.
        _errorLiveData.postValue(MyApplication.context.getString(R.string.network_error))
    }

    private fun onPostPregnancyCycleSuccess(response: JsonObject) {
        // If isSuccess rejects the reply, nothing is posted, so observers get neither a message
        // nor an error.
        if (isSuccess(response)) _messageLiveData.postValue(response.get("document").asString)
    }


    private fun onPostPregnancyCycleUpdate(response: PostResponse) {
        _messageLiveData.postValue(response.message)
    }

    /**
     * postValue accepts calls from any thread and delivers the value on the main thread.
     */
    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    /**
     * doOnSubscribe runs on the subscribing thread, which is why postValue is used here rather
     * than setValue.
     */
    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }

}
