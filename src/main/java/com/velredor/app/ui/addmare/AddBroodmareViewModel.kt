/*
 * Sends add, update and delete requests for a broodmare through the injected HorseApi and exposes
 * the outcome as LiveData for a screen to observe. Each request attaches the bearer string from
 * Utils, runs on the IO scheduler and delivers on the main thread, setting loadingVisibility to
 * true on subscribe and back to false when the stream terminates. A JSON reply whose status is
 * "success" yields its message on successMessageLiveData, while any other status or a failed
 * request yields a message on errorMessage. The selected breeder and reproductive state are held
 * for the form and are not read by the request methods.
 */
package com.velredor.app.ui.addmare

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class AddBroodmareViewModel : BaseViewModel() {

    /**
     * Must be filled by injection before any request method runs, because reading an uninitialized
     * lateinit property throws.
     */
    @Inject
    lateinit var horseApi: HorseApi

    private val _successMessageLiveData = MutableLiveData<String>()
    val successMessageLiveData: LiveData<String>
        get() = _successMessageLiveData

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String>
        get() = _errorMessage

    private val _reproductiveState = MutableLiveData<String>()
    val reproductiveState: LiveData<String>
        get() = _reproductiveState

    private val _selectedBreeder = MutableLiveData<Breeder>()
    val selectedBreeder: LiveData<Breeder>
        get() = _selectedBreeder

    /**
     * postValue hands the breeder to the main thread, so observers see it later, and several quick
     * calls may deliver only the last value.
     */
    fun setBreeder(breeder: Breeder) {
        _selectedBreeder.postValue(breeder)
    }

    fun setReproductiveState(state: String) {
        _reproductiveState.postValue(state)
    }

    /**
     * Because doOnTerminate sits before subscribe, loading is cleared before the success or error
     * handler posts its message, and a null body is ignored without any message.
     */
    fun addBroodmare(broodmare: Broodmare) {
        val bearerKey: String = Utils.getBearer()
        horseApi
            .addBroodmare(bearerKey, broodmare)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                { successResponse ->
                    successResponse?.let {
                        onRetrievePostUserSuccess(it)
                    }
                },
                { error ->
                    Log.e("getDataInquiary", error.message ?: "")
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    fun deleteBroodmare(deletePost: DeletePost) {
        val bearerKey: String = Utils.getBearer()
        horseApi
            .deleteBroodmare(bearerKey, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                { successResponse ->
                    successResponse?.let {
                        onRetrievePostUserSuccess(it)
                    }
                },
                { error ->
                    Log.e("getDataInquiary", error.message ?: "")
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    fun updateBroodmare(broodmare: Broodmare) {
        val bearerKey: String = Utils.getBearer()
        horseApi
            .updateBroodmare(bearerKey, broodmare)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                { successResponse ->
                    successResponse?.let {
                        onRetrievePostUserSuccess(it)
                    }
                },
                { error ->
                    Log.e("getDataInquiary", error.message ?: "")
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    /**
     * Used only for failed requests; the text comes from the app's string resources through the
     * application context.
     */
    private fun onRetrievePostUserError() {
        _errorMessage.postValue(MyApplication.context.getString(R.string.serevr_error))
    }

    private fun onRetrievePostUserSuccess(response: JsonObject) {
        // Example: {"status":"success","message":"Saved"} posts Saved as a success, while
        // {"status":"fail","message":null} falls back to the generic server error string.
        if (response["status"].asString == "success") {
            val message = response["message"].asString
            _successMessageLiveData.postValue(message)
        }
        else {
            // A JSON null message counts as absent, so the generic error string is shown instead
            // of calling asString on a JsonNull.
            val errorMessage = response["message"]?.takeIf { it.isJsonNull.not() }?.asString
                ?: MyApplication.context.getString(R.string.serevr_error)
            _errorMessage.postValue(errorMessage)
        }
    }

    private fun onRetrieveUserPostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrieveUserPostStart() {
        _loadingVisibility.postValue(true)
    }
}
