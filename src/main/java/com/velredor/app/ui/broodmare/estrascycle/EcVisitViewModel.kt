/*
 * Sends add, update and delete requests for EcVisit records to HorseApi and reports their outcomes
 * through LiveData. Each call attaches the bearer token, runs the request on the io scheduler,
 * delivers the result on the main thread, and sets loadingVisibility to true on subscribe and to
 * false on terminate. All three operations share one success handler and one error handler, so an
 * observer cannot tell which operation produced a given message, error or id. horseApi is lateinit
 * and must be injected before any request method runs.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.EcVisit
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

class EcVisitViewModel : BaseViewModel() {

    /**
     * Reading this before injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    //--- Loading -----
    private val _loadingVisibility = MutableLiveData<Boolean>()

    val loadingVisibility: LiveData<Boolean>
        get() = _loadingVisibility

    //--- Error -----
    private val _errorLiveData = MutableLiveData<String>()

    val errorLiveData: LiveData<String>
        get() = _errorLiveData

    private val _messageLiveData = MutableLiveData<String>()

    val messageLiveData: LiveData<String>
        get() = _messageLiveData

    //======= receive ID of the ECVisit returned by the last request ========
    private val _ecVisitId = MutableLiveData<String>()
    /**
     * Delete responses also go through onPostEcVisitSuccess, so a successful delete posts its
     * "document" value here as well.
     */
    val ecVisitId: LiveData<String>
        get() = _ecVisitId

    fun addTherapyCategory() {

    }

    fun addEcVisit(ecVisit: EcVisit) {
        val token = Utils.getBearer()
        // doOnTerminate runs on success and on error alike, so the loading flag is cleared
        // whichever way the request ends.
        horseApi.addEcVisits(token, ecVisit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe({ response ->
                if (response != null) {
                    // A null response posts neither a message nor an error; only the loading flag
                    // changes.
                    onPostEcVisitSuccess(response)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: error.toString())
                // Every failure, whether network or HTTP, becomes the same generic network_error
                // text, and the throwable's detail is only logged.
                onErrorPostEcVisit()
            })
    }

    fun updateEcVisit(ecVisit: EcVisit) {
        val token = Utils.getBearer()
        horseApi.updateEcVisit(token, ecVisit)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe({ response ->
                if (response != null) {
                    onPostEcVisitSuccess(response)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: error.toString())
                onErrorPostEcVisit()
            })
    }

    fun deleteEcVisit(deletePost: DeletePost) {
        val token = Utils.getBearer()
        horseApi.deleteEcVisit(token, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe({ response ->
                if (response != null) {
                    onPostEcVisitSuccess(response)
                }
            }, { error ->
                Log.e("getDataInquiary", error.message ?: error.toString())
                onErrorPostEcVisit()
            })
    }

    private fun onErrorPostEcVisit() {
        // The application context supplies the string because the view model holds no Context of
        // its own.
        _errorLiveData.postValue(MyApplication.context.getString(R.string.network_error))
    }

    /**
     * When isSuccess is false, the server's message is posted as the error. On success, "message"
     * and "document" must both be present as strings, or asString throws.
     */
    private fun onPostEcVisitSuccess(response: JsonObject) {
        if (isSuccess(response)) {
            _messageLiveData.postValue(response["message"].asString)
            // The id comes from the "document" field as a string, which observers of ecVisitId
            // receive.
            _ecVisitId.postValue(response["document"].asString)
        } else {
            _errorLiveData.postValue(response["message"].asString)
        }
    }

    private fun onRetrievePostFinish() {
        // postValue can be called from any thread, but several posts made before the main thread
        // runs are merged, so observers may see only the last value.
        _loadingVisibility.postValue(false)
    }

    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }
}
