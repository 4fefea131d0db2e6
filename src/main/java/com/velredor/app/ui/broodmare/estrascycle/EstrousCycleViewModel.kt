/*
 * Loads, opens, updates and closes estrous cycles and loads their visits through HorseApi,
 * exposing each result as LiveData that screens observe. Every network call runs on the io
 * scheduler, delivers on the main thread, and sets loadingVisibility to true on subscribe and
 * false on terminate. Success handlers check the response's code or status and post either the
 * data or a message to errorLiveData, except that visit-list failures go to errorVisitLiveData.
 * closeEstrousCycle works on whatever list getEstrousCycle or setEstrousCycle last put into the
 * cycle list, so one of them must run first.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.EcVisit
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.EstrousCycleListResponse
import com.velredor.app.data.model.EstrousCycleOpen
import com.velredor.app.data.model.EstrousCycleResponse
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.Stallion
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class EstrousCycleViewModel : BaseViewModel() {
    /**
     * Field-injected and lateinit, so starting any request before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * Overlapping requests share this one flag, so it turns false as soon as any one of them
     * terminates.
     */
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    /**
     * Fed only by postNotes, never by a network call.
     */
    private val _notesLiveData = MutableLiveData<String>()
    val notesLiveData: LiveData<String>
        get() = _notesLiveData

    /**
     * Receives the server's message after a successful update, including the update sent by
     * closeEstrousCycle.
     */
    private val _updateLiveData = MutableLiveData<String>()
    val updateLiveData: LiveData<String>
        get() = _updateLiveData

    private val _errorVisitLiveData = MutableLiveData<String>()
    val errorVisitLiveData: LiveData<String>
        get() = _errorVisitLiveData

    /**
     * Carries the document string from a successful create response.
     */
    private val _cycleCreate = MutableLiveData<String>()
    val cycleCreateLiveData: LiveData<String>
        get() = _cycleCreate

    /**
     * Holds either the records from getEstrousCycle or the one-item list from setEstrousCycle;
     * closeEstrousCycle reads its last element.
     */
    private val _estrousListLive = MutableLiveData<List<EstrousCycle>>()
    val estrousCycleListLive: LiveData<List<EstrousCycle>>
        get() = _estrousListLive

    private val _estrousCycleSingleLive = MutableLiveData<EstrousCycle>()
    val estrousCycleSingleLive: LiveData<EstrousCycle>
        get() = _estrousCycleSingleLive

    private val _visitListLive = MutableLiveData<List<EcVisit>>()
    val visitListLive: LiveData<List<EcVisit>>
        get() = _visitListLive

    /**
     * Public and mutable, unlike the other streams; setStallion is the only writer in this class.
     */
    val stallionLive = MutableLiveData<Stallion>()

    fun setStallion(stallion: Stallion) {
        stallionLive.postValue(stallion)
    }

    /**
     * Wrapping the single cycle in a list lets closeEstrousCycle, which takes the last entry, act
     * on it.
     */
    fun setEstrousCycle(estrousCycle: EstrousCycle) {
        val list = arrayListOf<EstrousCycle>()
        list.add(estrousCycle)
        _estrousListLive.postValue(list)
    }

    fun closeEstrousCycle(pregnant: Boolean) {
        // postValue is applied later on the main thread, so a list posted just before this call
        // may not be visible here yet.
        val estrousListLive = _estrousListLive.value
        // the last cycle in the list is the one being closed
        var entry: EstrousCycle? = null
        if (estrousListLive != null) {
            for (item in estrousListLive) {
                entry = item
            }
        }

        // Needs at least one loaded cycle: on a null or empty list entry stays null and the !!
        // throws NullPointerException. The object held in the LiveData list is changed in place
        // before it is sent.
        entry!!.status = "close"

        // Pregnancy is sent as the string flag "1" or "0", not as a boolean.
        if (pregnant) {
            entry.pregnant = "1"
        } else {
            entry.pregnant = "0"
        }

        // The outcome arrives through updateLiveData or errorLiveData, not as a return value.
        updateEstrousCycle(entry)
    }

    fun getEstrousCycle(broodmareId: String?) {
        val token = Utils.getBearer()

        // The !! makes a null broodmareId throw before any request is built.
        horseApi.getEstrousCycleByBroodmareId(token, broodmareId!!)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { result ->
                    result?.let { onGetEstrousCycleListSuccess(it) }
                }, { throwable ->
                    (throwable.message ?: "").let {
                        Log.e("getDataInquiary", it)
                        // Any error message containing "404" counts as "no cycles": an empty list
                        // is posted, so observers show the empty state instead of the network
                        // error text.
                        if (it.contains("404")) {
                            _estrousListLive.postValue(emptyList())
                        } else {
                            onErrorEstrousCycle()
                        }
                    }
                })
    }

    fun getEstrousCycleById(ecCycleId: String) {
        val token = Utils.getBearer()

        horseApi.getEstrousCycleById(token, ecCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { result ->
                    result?.let { estrousCycleSingleSuccess(it) }
                }, { throwable ->
                    (throwable.message ?: "").let {
                        Log.e("getDataInquiary", it)
                        onErrorEstrousCycle()
                    }
                })
    }

    private fun estrousCycleSingleSuccess(response: EstrousCycleResponse) {
        // Only code 1 counts as found; any other code posts the fixed not-found message.
        if (response.code == 1) {
            _estrousCycleSingleLive.postValue(response.document)
        } else {
            _errorLiveData.postValue("Error getting estrous cycle info: No estrous cycle found")
        }
    }


    fun updateEstrousCycle(cycle: EstrousCycle) {
        val token = Utils.getBearer()

        horseApi.updateEstrousCycle(token, cycle)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { result ->
                    result?.let { onUpdateEstrousCycleSuccess(it) }
                }, { throwable ->
                    (throwable.message ?: "").let {
                        Log.e("getDataInquiary", it)
                        onErrorEstrousCycle()
                    }
                }
            )
    }

    private fun onUpdateEstrousCycleSuccess(entity: PostResponse) {
        // Success here is judged by the status string "success", whereas the create response is
        // judged by code == 1.
        if (entity.status == "success") {
            _updateLiveData.postValue(entity.message)
        } else {
            _errorLiveData.postValue(entity.message)
        }
    }

    fun getVisitList(estrousCycleId: String) {
        val token = Utils.getBearer()

         horseApi.getEcVisitsByEstrousCycle(token, estrousCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { result ->
                    result?.let { onGetVisitListSuccess(it) }
                }, { throwable ->
                    (throwable.message ?: "").let {
                        Log.e("getDataInquiary", it)
                        onErrorGetVisitList()
                    }
                })
    }

    private fun onErrorGetVisitList() {
        _errorVisitLiveData.postValue(
            MyApplication.context.getString(R.string.network_error)
        )
    }

    private fun onGetVisitListSuccess(entity: JsonObject) {
        // isSuccess comes from BaseViewModel and decides between parsing and the visit error
        // message.
        if (isSuccess(entity)) {

            //get array from document
            val document = entity["document"].asJsonObject
            // Visits are read from document.records inside the raw JSON rather than from a typed
            // response.
            val jsonArray = document["records"].asJsonArray

            //get visit list from array
            val gson = Gson()
            // Capacity is preset to the array size, so adding the visits never resizes the list.
            val list = ArrayList<EcVisit>(jsonArray.size())

            for (i in 0 until jsonArray.size()) {
                // Each array element is mapped onto EcVisit by Gson field by field.
                val visit = gson.fromJson(jsonArray[i], EcVisit::class.java)

                list.add(visit)
            }

            _visitListLive.postValue(list)
        } else {
            onErrorGetVisitList()
        }
    }

    private fun onGetEstrousCycleListSuccess(
        listResponse: EstrousCycleListResponse
    ) {
        if (listResponse.code == 1) {
            // Replaces the whole list, dropping any single cycle put there by setEstrousCycle.
            _estrousListLive.postValue(listResponse.document.records)
        } else {
            _errorLiveData.postValue("Estrous cycle list not found!")
        }
    }

    fun openEstrousCycle(broodmare: String) {
        val token = Utils.getBearer()

        horseApi.addEstrousCycle(token, EstrousCycleOpen(broodmare))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { result ->
                    result?.let { onCycleCreateSuccess(it) }
                }, { throwable ->
                    (throwable.message ?: "").let {
                        Log.e("getDataInquiary", it)
                        // errorLiveData, which the callers observe, as for a refused creation
                        onErrorEstrousCycle()
                    }
                })
    }

    private fun onCycleCreateSuccess(entity: PostResponse) {
        if (entity.code == 1) {
            // Posted as a plain string for observers of cycleCreateLiveData.
            _cycleCreate.postValue(entity.document)
        } else {
            _errorLiveData.postValue("Error creating new cycle!")
        }
    }

    /**
     * Shared failure path for the cycle calls, which all report the same network_error text.
     */
    private fun onErrorEstrousCycle() {
        _errorLiveData.postValue(
            MyApplication.context.getString(R.string.network_error)
        )
    }

    /**
     * Called from doOnTerminate, so it runs after both success and error.
     */
    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }

    /**
     * Relays the note to notesLiveData observers with no network call.
     */
    fun postNotes(note: String) {
        _notesLiveData.postValue(note)
    }
}
