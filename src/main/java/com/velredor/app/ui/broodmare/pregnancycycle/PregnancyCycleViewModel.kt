/*
 * Fetches a broodmare's pregnancy cycles, fetches one cycle by id and saves edits to a cycle
 * through horseApi, exposing results as LiveData. Every request takes the same path: a bearer
 * token, the call on the io scheduler, and the reply on the main thread. loadingVisibility turns
 * true on subscribe and false on completion or failure. A "success" status fills
 * pregnancyCycleList, pregnancyCycle or messageLiveData; any other status posts the server message
 * to errorLiveData. The two loads treat a failure whose message contains "404" as no data rather
 * than as a network error.
 */
package com.velredor.app.ui.broodmare.pregnancycycle

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.model.PregnancyCycleResponse
import com.velredor.app.data.model.PregnancyCycleResponseSingle
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class PregnancyCycleViewModel : BaseViewModel() {

    /**
     * Must be injected before any request runs, or the first access throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    /**
     * Holds either the server message for a non-success reply or the localized network_error text,
     * so both kinds of failure reach one observer.
     */
    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    private val _messageLiveData = MutableLiveData<String>()
    val messageLiveData: LiveData<String>
        get() = _messageLiveData

    private val _pregnancyCycleList = MutableLiveData<List<PregnancyCycle>>()
    val pregnancyCycleList: LiveData<List<PregnancyCycle>>
        get() = _pregnancyCycleList

    private val _pregnancyCycle = MutableLiveData<PregnancyCycle>()
    val pregnancyCycle: LiveData<PregnancyCycle>
        get() = _pregnancyCycle

    /**
     * A failure whose message contains "404" posts an empty list instead of an error, so a
     * broodmare without cycles shows an empty list.
     */
    fun getPregnancyCycleByBroodmare(broodmareId: String) {
        val bearer = Utils.getBearer()
        horseApi.getPregnancyCycleByBroodmare(bearer,broodmareId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onRetrievePregnancyCycleList(it) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    // The check searches the throwable's message text, not a status code, so any
                    // error message containing "404" anywhere takes this branch; for example,
                    // "HTTP 404 Not Found" does.
                    if (it.message?.contains("404") == true) {
                        _pregnancyCycleList.postValue(emptyList())
                    } else {
                        onErrorPostPregnancyCycle()
                    }
                }
            )
    }

    /**
     * A found cycle is posted to pregnancyCycle; a non-success status posts the server message to
     * errorLiveData.
     */
    fun getPregnancyCycleById(pregnancyCycleId: String) {
        val bearer = Utils.getBearer()
        horseApi.getPregnancyCycleById(bearer,pregnancyCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onRetrievePregnancyCycle(it) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    if (it.message?.contains("404") == true) {
                        _pregnancyCycleList.postValue(emptyList())
                    } else {
                        onErrorPostPregnancyCycle()
                    }
                }
            )
    }

    /**
     * Only a message or an error results; the edited cycle is not posted to pregnancyCycle or
     * pregnancyCycleList.
     */
    fun updatePregnancyCycle(cycle: PregnancyCycle) {
        val bearer = Utils.getBearer()
        horseApi.updatePregnancyCycle(bearer,cycle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onRetrievePregnancyCycleUpdate(it) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostPregnancyCycle()
                }
            )
    }

    private fun onRetrievePregnancyCycleUpdate(pregnancyCycleResponse: PostResponse) {
        if (pregnancyCycleResponse.status == "success") {
            _messageLiveData.postValue(pregnancyCycleResponse.message)
        } else {
            _errorLiveData.postValue(pregnancyCycleResponse.message)
        }
    }

    /**
     * Each success replaces the whole list with the records of this reply rather than merging them
     * into the list already held.
     */
    private fun onRetrievePregnancyCycleList(pregnancyCycleResponse: PregnancyCycleResponse) {
        if (pregnancyCycleResponse.status == "success") {
            _pregnancyCycleList.postValue(pregnancyCycleResponse.document.records)
        } else {
            _errorLiveData.postValue(pregnancyCycleResponse.message)
        }
    }

    private fun onRetrievePregnancyCycle(pregnancyCycleResponse: PregnancyCycleResponseSingle) {
        if (pregnancyCycleResponse.status == "success") {
            _pregnancyCycle.postValue(pregnancyCycleResponse.document)
        } else {
            _errorLiveData.postValue(pregnancyCycleResponse.message)
        }
    }

    private fun onErrorPostPregnancyCycle() {
        _errorLiveData.postValue(MyApplication.context.getString(R.string.network_error))
    }

    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    /**
     * Called from doOnSubscribe before the request is made, so loadingVisibility turns true even
     * when the call fails at once.
     */
    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }
}
