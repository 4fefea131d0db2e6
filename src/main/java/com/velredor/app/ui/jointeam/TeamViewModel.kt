/*
 * Runs team lookups and team writes against the server and exposes the results as LiveData for the
 * screen. Reads go through request, which checks the untyped reply's status and hands a good reply
 * to a parsing callback. Writes go through postRequest, which checks PostResponse.status. Both
 * raise loadingVisibility while a call runs and send transport failures to onError, which logs the
 * cause and posts a generic message.
 */
package com.velredor.app.ui.jointeam

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.PostCreateTeam
import com.velredor.app.data.model.PostJoinTeam
import com.velredor.app.data.model.PostResponse
import com.velredor.app.data.model.Team
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Finds, creates and joins teams, and reads a team's details. Write replies go to
 * responseLiveData; every failure posts its message to errorLiveData.
 */
class TeamViewModel : BaseViewModel() {
    /**
     * Never assigned in this class. BaseViewModel's init sets it by reflection, which only finds
     * fields that carry Inject and are of exactly type HorseApi.
     */
    @Inject
    lateinit var horseApi: HorseApi

    private val _teamListLiveData = MutableLiveData<List<Team>>()
    val teamListLiveData: LiveData<List<Team>> = _teamListLiveData

    private val _teamDetailsLiveData = MutableLiveData<Team>()
    val teamDetailsLiveData: LiveData<Team> = _teamDetailsLiveData

    private val _responseLiveData = MutableLiveData<PostResponse>()
    val responseLiveData: LiveData<PostResponse> = _responseLiveData

    private val _errorLiveData = MutableLiveData<String>()
    val errorLiveData: LiveData<String> = _errorLiveData

    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> = _loadingVisibility

    /**
     * The team of the last join request, for the caller to store on the user once it succeeds.
     */
    var joiningTeamId: String? = null

    fun getTeam(code: String) {
        // On a success reply, document.records is read without checks. If either key is missing,
        // the cast throws inside the subscriber, which RxJava turns into the error path, so the
        // screen gets the generic request-failed text.
        request(horseApi.getTeam(Utils.getBearer(), code)) { response ->
            val records = response["document"].asJsonObject["records"].asJsonArray
            _teamListLiveData.postValue(records.map { Gson().fromJson(it, Team::class.java) })
        }
    }

    fun getTeamDetails(teamId: String) {
        request(horseApi.getTeamDetails(Utils.getBearer(), teamId)) { response ->
            _teamDetailsLiveData.postValue(Gson().fromJson(response["document"], Team::class.java))
        }
    }

    fun addTeam(team: PostCreateTeam) {
        postRequest(horseApi.addTeam(Utils.getBearer(), team))
    }

    fun joinTeam(join: PostJoinTeam) {
        // This is set before the call starts, so it holds the last requested team even if the
        // request later fails.
        joiningTeamId = join.team_id
        postRequest(horseApi.joinTeam(Utils.getBearer(), join))
    }

    /**
     * A reply whose status is not "success" is not an error to RxJava. The reply's message goes to
     * errorLiveData instead, or the request-failed text when that field is absent or JSON null.
     */
    private fun request(call: Observable<JsonObject>, onSuccess: (JsonObject) -> Unit) {
        // subscribeOn runs the network call on the io pool, and observeOn delivers the reply on
        // the main thread. doOnTerminate clears loading after both success and error.
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _loadingVisibility.postValue(true) }
            .doOnTerminate { _loadingVisibility.postValue(false) }
            .subscribe({ response ->
                if (isSuccess(response)) onSuccess(response)
                else _errorLiveData.postValue(response["message"]?.takeUnless { it.isJsonNull }?.asString ?: requestFailed())
            }, { onError(it) })
    }

    /**
     * Only a status of exactly "success" counts. The whole PostResponse, including the document
     * id, then goes to responseLiveData.
     */
    private fun postRequest(call: Observable<PostResponse>) {
        call.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { _loadingVisibility.postValue(true) }
            .doOnTerminate { _loadingVisibility.postValue(false) }
            .subscribe({ response ->
                if (response.status == "success") _responseLiveData.postValue(response)
                else _errorLiveData.postValue(response.message)
            }, { onError(it) })
    }

    private fun onError(error: Throwable) {
        Log.e("TeamViewModel", error.message ?: error.toString())
        // The screen always gets the same localized text; the real cause reaches only the log.
        _errorLiveData.postValue(requestFailed())
    }

    /**
     * Read through the application context, so it needs no Activity. MyApplication.onCreate must
     * already have set that context.
     */
    private fun requestFailed() = MyApplication.context.getString(R.string.request_failed)
}
