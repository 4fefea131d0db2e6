/*
 * Loads brood mares from HorseApi by owner, team or breeder id, sending each request with the
 * bearer from Utils. All three requests share one flow: the call runs on the io scheduler, results
 * arrive on the main thread, and the loading flag is set on subscribe and cleared on termination.
 * A response whose status is "success" becomes a Broodmare list; any other status, or a thrown
 * error, becomes a message in errorMessage. horseApi is field-injected and must be set before any
 * request method is called.
 */
package com.velredor.app.ui.broodmare

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList

import javax.inject.Inject

class BroodmareListViewModel : BaseViewModel() {
    /**
     * lateinit: calling a request method before injection throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi
    private val _broodmareLiveData = MutableLiveData<ArrayList<Broodmare>>()
    val broodmareLiveData: LiveData<ArrayList<Broodmare>> = _broodmareLiveData

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage


    /**
     * A null result is ignored, so neither the list nor the error changes; doOnTerminate clears
     * the loading flag after success and after error alike.
     */
    fun getBroodMareByOwner(ownerId: String) {
        horseApi.getBroodmareByOwner(
            Utils.getBearer(),
            ownerId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRetrieveUserPostStart()
            }
            .doOnTerminate {
                onRetrieveUserPostFinish()
            }
            .subscribe(
                { result ->
                    if (result != null) {
                        onRetrievePostUserSuccess(result)
                    }
                }
            ) { error: Throwable ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            }
    }

    /**
     * Same flow as getBroodMareByOwner, using the team endpoint.
     */
    fun getBroodMareByTeam(teamId: String) {
        horseApi.getBroodmareByTeam(
            Utils.getBearer(),
            teamId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRetrieveUserPostStart()
            }
            .doOnTerminate {
                onRetrieveUserPostFinish()
            }
            .subscribe(
                { result ->
                    if (result != null) {
                        onRetrievePostUserSuccess(result)
                    }
                }
            ) { error: Throwable ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            }
    }

    /**
     * Same flow as getBroodMareByOwner, using the breeder endpoint.
     */
    fun getBroodMareByBreeder(breederId: String) {
        horseApi.getBroodmareByBreeder(
            Utils.getBearer(),
            breederId
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                onRetrieveUserPostStart()
            }
            .doOnTerminate {
                onRetrieveUserPostFinish()
            }
            .subscribe(
                { result ->
                    if (result != null) {
                        onRetrievePostUserSuccess(result)
                    }
                }
            ) { error: Throwable ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            }
    }

    private fun onRetrievePostUserError() {
        _errorMessage.postValue(
            MyApplication.context
                .getString(R.string.no_data_found)
        )
    }

    /**
     * Expects {"status":"success","document":{"records":[...]}}; for example two records give a
     * two-item list. An empty records array posts an empty list, which hides the error text. A
     * missing status, document or records key throws inside onNext, and RxJava routes that to the
     * error handler.
     */
    private fun onRetrievePostUserSuccess(response: JsonObject) {
        if (response["status"].asString == "success") {
            val gson = Gson()
            val records: JsonArray =
                response.getAsJsonObject("document").getAsJsonArray("records")
            // Pre-sized to the record count; each record is mapped on its own with Gson into a
            // Broodmare.
            val list = ArrayList<Broodmare>(records.size())
            for (i in 0 until records.size()) {
                val entry = records.get(i).asJsonObject
                list.add(gson.fromJson(entry, Broodmare::class.java))
            }
            _broodmareLiveData.postValue(list)
        } else {
            // The server's message is used when present and not JSON null; otherwise the generic
            // no_data_found text.
            _errorMessage.postValue(response["message"]?.takeIf { !it.isJsonNull }?.asString
                ?: MyApplication.context
                    .getString(R.string.no_data_found))
        }
    }

    private fun onRetrieveUserPostFinish() {
        _loadingVisibility.postValue(false)
    }

    /**
     * postValue is used on both edges; if true and false are posted before the main thread runs,
     * observers see only the last value.
     */
    private fun onRetrieveUserPostStart() {
        _loadingVisibility.postValue(true)
    }
}
