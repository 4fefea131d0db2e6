/*
 * Loads, adds, updates and deletes the visits of one pregnancy cycle through horseApi and
 * publishes each outcome as LiveData for a screen to observe. Every public request reads a bearer
 * token, runs the call on the io scheduler and handles the reply on the main thread. Each request
 * sets loadingVisibility to true on subscribe and to false once the stream completes or fails. A
 * reply with status "success" fills the list or messageLiveData; any other status, and any thrown
 * error, ends in an error LiveData.
 */
package com.velredor.app.ui.broodmare.pregnancycycle

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.PrVisit
import com.velredor.app.data.model.PrVisitResponse
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class PrVisitViewModel : BaseViewModel() {

    /**
     * Must be injected before the first request, or reading it throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    /**
     * Carries the server's message for a non-success reply, or the localized network_error text
     * when a load, add or update stream fails.
     */
    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    private val _deleteErrorLiveData = MutableLiveData<String>()
    val deleteErrorLiveData: LiveData<String>
        get() = _deleteErrorLiveData

    /**
     * LiveData keeps the last value, so a newly attached observer receives this success text again
     * until clearMessage replaces it.
     */
    private val _messageLiveData = MutableLiveData<String>()
    val messageLiveData: LiveData<String>
        get() = _messageLiveData

    private val _prVisitListLiveData = MutableLiveData<List<PrVisit>>()
    val prVisitListLiveData: LiveData<List<PrVisit>>
        get() = _prVisitListLiveData

    /**
     * Uses setValue, not postValue, so it takes effect at once but must run on the main thread;
     * observers receive the empty string as a new value.
     */
    fun clearMessage() {
        _messageLiveData.value = ""
    }

    /**
     * Returns at once; the list arrives later through prVisitListLiveData, or errorLiveData
     * receives the server message or the network_error text.
     */
    fun getPrVisitList(prCycleId: String) {
        val bearer = Utils.getBearer()
        horseApi.getPrVisitsByPrCycle(bearer,prCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onRetrievePrListSuccess(it) } },
                {
                    // Log.e needs a non-null message, hence the empty-string fallback when the
                    // throwable carries none.
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostPrVisit()
                }
            )
    }

    /**
     * Add and update both end in onPostPrVisitSuccess, so the screen gets the same messageLiveData
     * or errorLiveData outcome from either.
     */
    fun addPrVisit(prVisit: PrVisit) {
        val bearer = Utils.getBearer()
        horseApi.addPrVisits(bearer,prVisit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onPostPrVisitSuccess(it) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostPrVisit()
                }
            )
    }

    fun updatePrVisit(prVisit: PrVisit) {
        val bearer = Utils.getBearer()
        horseApi.updatePrVisit(bearer,prVisit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { onPostPrVisitSuccess(it) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostPrVisit()
                }
            )
    }

    /**
     * Failures here, and a refusal by the server, go to deleteErrorLiveData, so the screen can tell
     * a failed delete from a failed load or save. Success shares messageLiveData with add and update.
     */
    fun deletePrVisit(deletePost: DeletePost) {
        val bearer = Utils.getBearer()
        // A "success" reply is checked again inside onPostPrVisitSuccess, which then takes its
        // message branch.
        horseApi.deletePrVisit(bearer,deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response -> response?.let { if (it.status == "success") onPostPrVisitSuccess(it) else _deleteErrorLiveData.postValue(it.message) } },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onDeleteErrorPostPrVisit()
                }
            )
    }

    private fun onDeleteErrorPostPrVisit() {
        // The throwable's own text is only logged; the screen sees just the localized
        // request_failed string.
        _deleteErrorLiveData.postValue(MyApplication.context.getString(R.string.request_failed))
    }

    private fun onRetrievePrListSuccess(response: PrVisitResponse) {
        if (response.status == "success") {
            // A missing document or records field yields an empty list, so observers handle "no
            // visits" and "no data" alike.
            _prVisitListLiveData.postValue(response.document?.records ?: emptyList())
        } else {
            _errorLiveData.postValue(response.message)
        }
    }

    private fun onErrorPostPrVisit() {
        _errorLiveData.postValue(MyApplication.context.getString(R.string.network_error))
    }

    private fun onPostPrVisitSuccess(response: PostResponse) {
        if (response.status == "success") {
            _messageLiveData.postValue(response.message)
        } else {
            _errorLiveData.postValue(response.message)
        }
    }


    /**
     * Runs from doOnTerminate, which fires on both completion and error, so the spinner is hidden
     * either way.
     */
    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }
}
