/*
 * Backs the stallion screens by sending list, add, update, semen-type and delete requests through
 * the injected HorseApi and turning each JSON reply into LiveData for observers. Every request
 * runs on the IO scheduler, delivers on the main thread, and sets loadingVisibility to true on
 * subscribe and false on termination. Replies whose status counts as success feed either the
 * stallion list or successMessage. Other replies and transport failures feed errorMessage, which
 * prefers the server's message text over the generic server-error string.
 */
package com.velredor.app.ui.stallion

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.velredor.app.data.model.StallionSemenTypeUpdate
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class StallionViewModel: BaseViewModel() {

    /**
     * Must be assigned before any request method runs; reading the lateinit property earlier
     * throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * Exposed read-only through stallionListLiveData; each successful list fetch replaces the
     * whole list rather than appending to it.
     */
    private val _stallionListLiveData = MutableLiveData<ArrayList<Stallion>>()
    val stallionListLiveData: LiveData<ArrayList<Stallion>>
        get() = _stallionListLiveData

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String>
        get() = _errorMessage

    private val _successMessage = MutableLiveData<String>()
    val successMessage: LiveData<String>
        get() = _successMessage

    /**
     * Unlike the other state, this holder is public and mutable, so views can write to it directly
     * as well as through setSemenType.
     */
    var semenTypeLiveData: MutableLiveData<String> = MutableLiveData()

    fun setSemenType(semenType: String){
        // postValue lets callers on any thread set the value; observers receive it on the main
        // thread, and rapid successive posts may collapse to the last one.
        semenTypeLiveData.postValue(semenType)
    }

    /**
     * A success reply goes to onRetrieveStallionListSuccess, which replaces the list; a failure
     * leaves the current list untouched and only posts an error.
     */
    fun getStallionByOwner(ownerId: String){
        val bearer = Utils.getBearer()
        horseApi.getStallionByOwner(bearer, ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrieveStallionListSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                // Hides the loading indicator on the error path too, although doOnTerminate also
                // fires on error.
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    /**
     * Uses the same pipeline as getStallionByOwner, filtered by team instead; both write the same
     * list LiveData, so whichever reply arrives last wins.
     */
    fun getStallionByTeam(teamId: String){
        val bearer = Utils.getBearer()
        horseApi.getStallionByTeam(bearer, teamId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrieveStallionListSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    /**
     * Add, update and semen-type update share onRetrievePostStallionSuccess, so observers cannot
     * tell which action produced a given successMessage.
     */
    fun addStallion(stallion: Stallion){
        val bearer = Utils.getBearer()
        horseApi.addStallion(bearer, stallion)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrievePostStallionSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    fun updateStallion(stallion: Stallion){
        val bearer = Utils.getBearer()
        horseApi.updateStallion(bearer, stallion)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrievePostStallionSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    fun updateStallionSemenType(stallionId: String, semenType: String){
        val bearer = Utils.getBearer()
        // Packs the stallion id and the new type into one request body; semenTypeLiveData is not
        // changed here.
        val stallionSemenTypeUpdate = StallionSemenTypeUpdate(
            stallionId, semenType
        )
        horseApi.updateStallionSemenType(bearer, stallionSemenTypeUpdate)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrievePostStallionSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    fun deleteStallion(horseId: String){
        val bearer = Utils.getBearer()
        // The id travels inside a DeletePost body rather than as a separate request argument.
        val deletePost = DeletePost(horseId)
        horseApi.deleteStallion(bearer, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe({ result ->
                if (result != null) {
                    onRetrieveDeleteStallionSuccess(result)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostUserError()
            })
    }

    private fun onRetrieveDeleteStallionSuccess(result: JsonObject){
        // Uses BaseViewModel's isSuccess instead of the inline status comparison that the other
        // handlers use.
        if (isSuccess(result)) {
            _successMessage.postValue(result.get("message").asString)
        }else{
            postServerError(result)
        }
    }

    private fun onRetrievePostStallionSuccess(result: JsonObject){
        // The comparison is exact and case-sensitive, so a status of "Success" or "ok" goes to
        // postServerError.
        if (result.get("status").asString.equals("success")) {
            _successMessage.postValue(result.get("message").asString)
        }else{
            postServerError(result)
        }
    }

    private fun onRetrievePostUserError() {
        // Resolves the text through the application context, so it ignores whatever the server
        // sent.
        _errorMessage.postValue(MyApplication.context.getString(R.string.serevr_error))
    }

    private fun postServerError(result: JsonObject){
        // For example, {"message":"Stallion not found"} posts that text, while {"message":null} or
        // a reply without a message key posts the generic server-error string.
        val msg = result.get("message")?.takeIf { !it.isJsonNull }?.asString ?: MyApplication.context.getString(R.string.serevr_error)
        _errorMessage.postValue(msg)
    }

    private fun onRetrieveStallionListSuccess(result: JsonObject){
        if (result.get("status").asString.equals("success")) {
            val gson = Gson()
            // Expects the stallions under document.records;
            // {"status":"success","document":{"records":[{...},{...}]}} yields a two-item list.
            val jsonarray: JsonArray = result.getAsJsonObject("document").getAsJsonArray("records")
            // Sized to the array so that adding every record needs no regrowth.
            val list = ArrayList<Stallion>(jsonarray.size())
            for (i in 0 until jsonarray.size()) {
                val jsonobject: JsonObject = jsonarray[i].getAsJsonObject()
                // Gson maps each record onto Stallion by field name; keys with no matching field
                // are ignored.
                val item = gson.fromJson(jsonobject, Stallion::class.java)
                list.add(item)
            }
            // An empty records array still posts an empty list, which lets observers clear the
            // screen.
            _stallionListLiveData.postValue(list)
        }else{
            postServerError(result)
        }
    }

    private fun onRetrieveUserPostFinish() {
        // Runs from doOnTerminate, which fires just before the result reaches the subscriber, on
        // success and on error alike.
        _loadingVisibility.postValue(false)
    }

    private fun onRetrieveUserPostStart() {
        // Runs from doOnSubscribe, before the request is sent.
        _loadingVisibility.postValue(true)
    }
}
