/*
 * Loads, adds, updates and deletes treatment records through the injected HorseApi, sending a
 * bearer token with each request, running it on the IO scheduler and handling the result on the
 * main thread. Each JSON response is first checked with isSuccess. Lists are parsed from
 * document.records into Treatment objects, success messages go to the message or delete-message
 * stream, and failures go to errorLiveData. All requests except loadOwnerTreatments toggle
 * loadingVisibility around the call.
 */
package com.velredor.app.ui.broodmare.treatments

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Treatment
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class TreatmentViewModel : BaseViewModel() {

    /**
     * Field-injected. It must be set before any request method runs, or the lateinit access
     * throws.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * Set to true in doOnSubscribe and to false in doOnTerminate, which runs on both success and
     * error.
     */
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    /**
     * Carries either the server's own "message" or the generic no_data_found string.
     */
    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    private val _messageLiveData = MutableLiveData<String>()
    val messageLiveData: LiveData<String>
        get() = _messageLiveData

    /**
     * Kept apart from messageLiveData so an observer can tell a finished delete from a finished
     * add or update.
     */
    private val _deleteMessageLiveData = MutableLiveData<String>()
    val deleteMessageLiveData: LiveData<String>
        get() = _deleteMessageLiveData

    private val _treatmentList = MutableLiveData<ArrayList<Treatment>>()
    val treatmentList: LiveData<ArrayList<Treatment>>
        get() = _treatmentList

    /**
     * Only loadOwnerTreatments fills this. getTreatmentByOwnerId calls the same endpoint but
     * publishes to _treatmentList instead.
     */
    private val _ownerTreatmentList = MutableLiveData<ArrayList<Treatment>>()
    val ownerTreatmentList: LiveData<ArrayList<Treatment>>
        get() = _ownerTreatmentList

    /**
     * Does not touch loadingVisibility, so no spinner is shown while this request runs.
     */
    fun loadOwnerTreatments(ownerId: String) {
        val bearer = Utils.getBearer()
        horseApi.getTreatmentsByOwnerId(bearer, ownerId).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                { response ->
                    response ?: return@subscribe

                    if (isSuccess(response)) {
                        // Expects the shape {"document":{"records":[...]}}. An empty records array
                        // produces an empty list, which is still posted.
                        val recordsJson = response.get("document").asJsonObject.getAsJsonArray("records")
                        val gson = Gson()
                        val treatmentList = ArrayList<Treatment>()
                        for (treatmentJson in recordsJson) {
                            treatmentList.add(gson.fromJson(treatmentJson, Treatment::class.java))
                        }
                        // postValue hands the list to the main thread. If several posts happen
                        // before it is dispatched, observers receive only the last one.
                        _ownerTreatmentList.postValue(treatmentList)
                    } else {
                        postServerError(response)
                    }
                },
                {
                    // The exception text goes only to the log. The UI receives the generic
                    // no_data_found text.
                    Log.e("TreatmentVM", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    /**
     * Shares _treatmentList with getTreatmentByOwnerId, so whichever request finishes last decides
     * what observers see.
     */
    fun getTreatmentByEstrousCycleId(estrousCycleId: String) {
        val bearer = Utils.getBearer()
        horseApi.getTreatmentsByEstrousCycle(bearer, estrousCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({ onRetrievePostStart() })
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let { onRetrieveTreatmentList(response) }
                },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    fun getTreatmentByOwnerId(ownerId: String) {
        val bearer = Utils.getBearer()
        horseApi.getTreatmentsByOwnerId(bearer, ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({ onRetrievePostStart() })
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let { onRetrieveTreatmentList(response) }
                },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    /**
     * On success, the server's "message" is published through messageLiveData.
     */
    fun addTreatment(treatment: Treatment) {
        val bearer = Utils.getBearer()
        horseApi.addTreatment(bearer, treatment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({ onRetrievePostStart() })
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let { onPostTreatmentSuccess(it) }
                },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    fun updateTreatment(treatment: Treatment) {
        val bearer = Utils.getBearer()
        horseApi.updateTreatment(bearer, treatment)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({ onRetrievePostStart() })
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let { onPostTreatmentSuccess(response) }
                },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    /**
     * Success is reported through deleteMessageLiveData rather than messageLiveData.
     */
    fun deleteTreatment(deletePost: DeletePost) {
        val bearer = Utils.getBearer()
        horseApi.deleteTreatment(bearer, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe({ onRetrievePostStart() })
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response ->
                    response?.let { onPostDeleteSuccess(response) }
                },
                {
                    Log.e("getDataInquiary", it.message ?: "")
                    onErrorPostTreatment()
                }
            )
    }

    private fun onPostDeleteSuccess(response: JsonObject) {
        if (isSuccess(response)) {
            // Reads "message" directly as a string with no fallback. postServerError is the only
            // path that substitutes a default.
            _deleteMessageLiveData.postValue(response.get("message").asString)
        } else {
            postServerError(response)
        }
    }

    /**
     * Dispatches a list response either to parsing or to error reporting, based on isSuccess.
     */
    private fun onRetrieveTreatmentList(response: JsonObject) {
        when (isSuccess(response)) {
            true -> processTreatmentData(response)
            else -> postServerError(response)
        }
    }

    /**
     * Parses records the same way as loadOwnerTreatments, but stores the result in _treatmentList.
     */
    private fun processTreatmentData(response: JsonObject) {
        val recordsJson = response.get("document").asJsonObject.getAsJsonArray("records")
        val gson = Gson()
        val treatmentList = ArrayList<Treatment>()
        for (treatmentJson in recordsJson) {
            treatmentList.add(gson.fromJson(treatmentJson, Treatment::class.java))
        }
        _treatmentList.postValue(treatmentList)
    }

    private fun onErrorPostTreatment() {
        // Resolves the string through the application context, so the ViewModel holds no Activity
        // reference.
        _errorLiveData.postValue(MyApplication.context.getString(R.string.no_data_found))
    }

    private fun postServerError(response: JsonObject) {
        // Examples: {"message":"Not found"} posts "Not found". {"message":null} yields JsonNull,
        // which takeIf filters out, so the fallback is used. A missing key makes get return null,
        // which also ends in the fallback.
        val errorMessage = response.get("message")?.takeIf { !it.isJsonNull }?.asString ?: MyApplication.context.getString(R.string.no_data_found)
        _errorLiveData.postValue(errorMessage)
    }

    /**
     * Shared by addTreatment and updateTreatment, so both report through the same message stream.
     */
    private fun onPostTreatmentSuccess(response: JsonObject) {
        when (isSuccess(response)) {
            true -> _messageLiveData.postValue(response.get("message").asString)
            else -> postServerError(response)
        }
    }

    /**
     * Called from doOnTerminate, so the loading flag is cleared after an error as well as after
     * success.
     */
    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    /**
     * Runs on the subscribing thread, because doOnSubscribe comes after observeOn. postValue makes
     * this safe from any thread.
     */
    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }

}
