/*
 * Sends breeder reads and writes through horseApi and turns each JSON reply into LiveData that the
 * UI observes. Every public request follows the same chain: it takes a bearer token from Utils,
 * runs the call on the IO scheduler, delivers the result on the main thread, sets
 * loadingVisibility around it, and passes the reply to a private handler. Handlers publish parsed
 * Breeder data or a message text, or they push a text to errorMessage. Network failures always
 * post the generic server error string. horseApi must be injected before any public method runs.
 */
package com.velredor.app.ui.breeder

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class BreederViewModel : BaseViewModel() {

    /**
     * This field is filled by dependency injection. Because it is lateinit, calling any network
     * method before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * Holds the list result of the owner and team queries. Each successful reply replaces the
     * whole list rather than adding to it.
     */
    private val _breederListLiveData = MutableLiveData<ArrayList<Breeder>>()
    val breederListLiveData: LiveData<ArrayList<Breeder>> = _breederListLiveData
    /**
     * Holds the single breeder being viewed or edited. It is written by getBreederById,
     * updateBreeder and setBreeder.
     */
    private val _breederLiveData = MutableLiveData<Breeder>()
    val breederLiveData: LiveData<Breeder> = _breederLiveData
    /**
     * True while a request is in flight. postValue only delivers the last value queued before the
     * main thread runs, so a very fast request may show observers only false.
     */
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility
    private val _errorMessage = MutableLiveData<String>()
    val errorMessage: LiveData<String> = _errorMessage
    /**
     * Holds the success text from the add, update and delete replies, taken from the reply's
     * message field.
     */
    private val _message = MutableLiveData<String>()
    val message: LiveData<String> = _message


    /**
     * The reply goes to the list handler, so observers of breederListLiveData receive the owner's
     * breeders.
     */
    fun getBreederByOwner(ownerId: String) {
        val bearer = Utils.getBearer()
        // doOnTerminate fires on both success and error, so the loading flag is cleared on either
        // path.
        horseApi.getBreederByOwner(bearer, ownerId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveBreederListSuccess(it)
                    }
                },
                {
                    // Some throwables carry no message, so toString keeps at least the exception
                    // class in the log.
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    // The underlying error text is only logged. The UI always gets the same
                    // generic server error string.
                    onRetrievePostUserError()
                }
            )
    }

    /**
     * The reply is parsed by onRetrieveBreederSuccess into a single Breeder.
     */
    fun getBreederById(id: String) {
        val bearer = Utils.getBearer()
        horseApi.getBreederById(bearer, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveBreederSuccess(it)
                    }
                },
                {
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )

    }

    /**
     * Follows the same flow as getBreederByOwner but filters by team, and it also feeds
     * breederListLiveData.
     */
    fun getBreederByTeam(teamId: String) {
        val bearer = Utils.getBearer()
        horseApi.getBreederByTeam(bearer, teamId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveBreederListSuccess(it)
                    }
                },
                {
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    /**
     * Add and update share onRetrieveBreederAddSuccess, so both report through message or
     * errorMessage, and neither refreshes the list itself.
     */
    fun addBreeder(breeder: Breeder) {
        val bearer = Utils.getBearer()
        horseApi.addBreeder(bearer, breeder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveBreederAddSuccess(it)
                    }
                },
                {
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    fun updateBreeder(breeder: Breeder) {
        val bearer = Utils.getBearer()
        // The edited breeder is published before the request is sent, so observers show it even if
        // the server later rejects the update.
        _breederLiveData.postValue(breeder)
        horseApi.updateBreeder(bearer, breeder)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveBreederAddSuccess(it)
                    }
                },
                {
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )
    }

    fun deleteBreeder(id: String) {
        val bearer = Utils.getBearer()
        // The API takes the id wrapped in a DeletePost body rather than as a bare string.
        val post = DeletePost(id)
        horseApi.deleteBreeder(bearer, post)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrieveUserPostStart() }
            .doOnTerminate { onRetrieveUserPostFinish() }
            .subscribe(
                {
                    it?.let {
                        onRetrieveDeleteBreederSuccess(it)
                    }
                },
                {
                    val message = it.message ?: it.toString()
                    Log.e("getDataInquiary", message)
                    _loadingVisibility.postValue(false)
                    onRetrievePostUserError()
                }
            )

    }

    private fun onRetrieveDeleteBreederSuccess(response: JsonObject) {
        // isSuccess comes from BaseViewModel. On failure, the server's message, if present, goes
        // to errorMessage instead.
        if (isSuccess(response))
            _message.postValue(response["message"].asString)
        else {
            postServerError(response)
        }
    }

    private fun onRetrieveBreederAddSuccess(response: JsonObject) {
        if (isSuccess(response))
            _message.postValue(response["message"].asString)
        else {
            postServerError(response)
        }
    }

    private fun onRetrieveBreederSuccess(response: JsonObject) {
        // Unlike the add and delete handlers, this handler checks the status field directly
        // against "success".
        if (response["status"].asString == "success") {
            val gson = Gson()
            // Gson maps the document object onto Breeder fields by name.
            val result =
                gson.fromJson(response["document"].asJsonObject, Breeder::class.java)
            _breederLiveData.postValue(result)
        } else {
            postServerError(response)
        }
    }


    /**
     * Used for transport failures. It reads the string resource through the application context.
     */
    private fun onRetrievePostUserError() {
        _errorMessage.postValue(MyApplication.context.getString(R.string.serevr_error))
    }

    // Falls back to the generic server error when the response has no usable message
    private fun postServerError(response: JsonObject) {
        // Example: a reply of {"status":"fail","message":null} posts the generic string, while
        // {"message":"Not found"} posts "Not found".
        val errorMessage =
            response.get("message")?.takeIf { !it.isJsonNull }?.asString ?: MyApplication.context.getString(
                R.string.serevr_error
            )
        _errorMessage.postValue(errorMessage)
    }

    private fun onRetrieveBreederListSuccess(response: JsonObject) {
        if (response["status"].asString == "success") {
            val gson = Gson()
            // The breeders sit under document.records. An empty records array yields an empty
            // list, which is still posted.
            val jsonArray = response["document"].asJsonObject["records"].asJsonArray
            // The list is pre-sized to the array length because each element becomes one Breeder.
            val result =
                ArrayList<Breeder>(jsonArray.size())
            for (i in 0 until jsonArray.size()) {
                val breederJson = jsonArray[i].asJsonObject
                result.add(
                    gson.fromJson(
                        breederJson,
                        Breeder::class.java
                    )
                )
            }
            _breederListLiveData.postValue(result)
        } else {
            postServerError(response)
        }
    }

    private fun onRetrieveUserPostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrieveUserPostStart() {
        _loadingVisibility.postValue(true)
    }

    /**
     * Publishes a breeder to breederLiveData without any network call or change to
     * loadingVisibility.
     */
    fun setBreeder(breeder: Breeder) {
        _breederLiveData.postValue(breeder)
    }
}
