/*
 * Holds the state of the therapy-category and therapy screens as LiveData and fills it from
 * HorseApi calls made with the bearer from Utils. Each public method starts one request on the IO
 * scheduler and handles the result on the main thread. It then passes the body to a private
 * handler that posts either data or an error message. Category add and delete do not post their
 * result directly: on success they reload the full category list, so observers see the change
 * through categoryListLiveData. The write calls and the therapy list fetch toggle
 * loadingVisibility around the request, and the two category reads do not.
 */
package com.velredor.app.ui.broodmare.therapy

import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Therapy
import com.velredor.app.data.model.TherapyCategory
import com.velredor.app.data.model.TherapyCategoryDeletePost
import com.velredor.app.data.model.TherapyCategorySingleResponse
import com.velredor.app.data.model.TherapyResponse
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.Gson
import com.google.gson.JsonObject

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import javax.inject.Inject

class TherapyViewModel : BaseViewModel() {

    /**
     * Set by field injection; because the property is lateinit, calling any request method before
     * injection throws UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var horseApi: HorseApi

    /**
     * True while an add, update, delete or therapy list request is in flight. Values go through
     * postValue, so a true and a false posted before the main thread runs can collapse into the
     * last one.
     */
    private val _loadingVisibility = MutableLiveData<Boolean>()
    val loadingVisibility: LiveData<Boolean> get() = _loadingVisibility

    /**
     * Carries the text shown after a failure: the server message when present, otherwise the
     * request_failed string, or an empty string from a failed single-category fetch that had no
     * message.
     */
    private val _errorLiveData = MutableLiveData<String?>()
    val errorLiveData: LiveData<String?> get() = _errorLiveData

    private val _categoryListLiveData = MutableLiveData<List<TherapyCategory>>()
    val categoryListLiveData: LiveData<List<TherapyCategory>> get() = _categoryListLiveData

    private val _categoryDetailsLiveData = MutableLiveData<TherapyCategory>()
    val categoryDetailsLiveData: LiveData<TherapyCategory> get() = _categoryDetailsLiveData

    private val _therapyListLiveData = MutableLiveData<List<Therapy>>()
    val therapyListLiveData: LiveData<List<Therapy>> get() = _therapyListLiveData

    /**
     * Only true is ever posted here, after a therapy add, update or delete succeeds; failures go
     * to errorLiveData instead.
     */
    private val _addTherapyLiveData = MutableLiveData<Boolean?>()
    val addTherapyLiveData: LiveData<Boolean?> get() = _addTherapyLiveData

    fun getAllTherapyCategories() {
        val bearer = Utils.getBearer()
        // Sends the same fixed arguments 1 and 30 on every call. A null body is ignored, and any
        // error posts the generic text and replaces the shown list with an empty one.
        horseApi.getAllTherapyCategory(bearer, 1, 30)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onReceiveCategory(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                onErrorCategory()
            }
    }

    /**
     * Fetches one category for the detail view without touching loadingVisibility. Failures share
     * onErrorCategory, so they also post an empty category list.
     */
    fun getCategoryById(id: String) {
        val bearer = Utils.getBearer()
        horseApi.getTherapyCategoryById(bearer, id)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: TherapyCategorySingleResponse? ->
                    if (response != null) {
                        onReceiveSingleCategory(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                onErrorCategory()
            }
    }

    private fun onReceiveSingleCategory(response: TherapyCategorySingleResponse) {
        // Only the exact status string "success" counts; any other status posts the server
        // message, or an empty string when that message is null.
        if (response.status == "success") {
            // A success without a document posts nothing.
            response.document?.let { _categoryDetailsLiveData.postValue(it) }
        } else {
            _errorLiveData.postValue(if(response.message == null) "" else response.message)
        }
    }

    /**
     * doOnSubscribe and doOnTerminate bracket the request, so the loading flag is raised on
     * subscribe and cleared on success or error alike. A success then reloads the category list
     * through onPostCategorySuccess.
     */
    fun addCategory(category: TherapyCategory) {
        val bearer = Utils.getBearer()
        horseApi.addTherapyCategory(bearer, category)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onPostCategorySuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                onErrorPostCategory()
            }
    }

    /**
     * Shares the handlers of addCategory, so a successful delete refreshes the whole category list
     * rather than removing the item locally.
     */
    fun deleteCategory(deleteCategory: TherapyCategoryDeletePost) {
        val bearer = Utils.getBearer()
        horseApi.deleteTherapyCategory(bearer, deleteCategory)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onPostCategorySuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                onErrorPostCategory()
            }
    }

    /**
     * A non-success status posts an empty therapy list with no message. A transport error posts
     * the generic text and leaves the list unchanged.
     */
    fun getTherapyByEsCycleId(esCycleId: String) {
        val bearer = Utils.getBearer()
        horseApi.getTherapyByEsCycleId(bearer, esCycleId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: TherapyResponse? ->
                    if (response != null) {
                        onGetTherapyListSuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                onErrorPostCategory()
            }
    }

    private fun onGetTherapyListSuccess(response: TherapyResponse) {
        if (response.status == "success") {
            _therapyListLiveData.postValue(response.document.records)
        } else {
            _therapyListLiveData.postValue(listOf())
        }
    }

    fun addTherapy(therapy: Therapy) {
        val bearer = Utils.getBearer()
        horseApi.addTherapy(bearer, therapy)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onPostTherapySuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                // Clears the flag here as well as through doOnTerminate, then posts the generic
                // request_failed text.
                _loadingVisibility.postValue(false)
                onRetrievePostError()
            }
    }

    /**
     * Follows the same flow as addTherapy. Both post true to addTherapyLiveData, so observers
     * cannot tell an update from an add.
     */
    fun updateTherapy(therapy: Therapy) {
        val bearer = Utils.getBearer()
        horseApi.updateTherapy(bearer, therapy)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onPostTherapySuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostError()
            }
    }

    /**
     * Delete also reports success through addTherapyLiveData, so one observer handles add, update
     * and delete.
     */
    fun deleteTherapy(deletePost: DeletePost) {
        val bearer = Utils.getBearer()
        horseApi.deleteTherapy(bearer, deletePost)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { onRetrievePostStart() }
            .doOnTerminate { onRetrievePostFinish() }
            .subscribe(
                { response: JsonObject? ->
                    if (response != null) {
                        onPostTherapySuccess(response)
                    }
                }
            ) { e: Throwable ->
                Log.e("getDataInquiary", e.message ?: "")
                _loadingVisibility.postValue(false)
                onRetrievePostError()
            }
    }

    private fun onPostCategorySuccess(response: JsonObject) {
        // Success is decided by isSuccess from BaseViewModel. On success a fresh
        // getAllTherapyCategories call replaces the list, and that call does not raise the loading
        // flag.
        if (isSuccess(response)) {
            getAllTherapyCategories()
        } else {
            // A missing or JSON-null message falls back to the generic error text
            _errorLiveData.postValue(response["message"]?.takeIf { !it.isJsonNull }?.asString ?: MyApplication.context.getString(
                R.string.request_failed))
        }
    }

    private fun onRetrievePostError() {
        _errorLiveData.postValue(MyApplication.context.getString(R.string.request_failed))
    }

    private fun onPostTherapySuccess(response: JsonObject) {
        if (isSuccess(response)) {
            _addTherapyLiveData.postValue(true)
        } else {
            _errorLiveData.postValue(response["message"].asString)
        }
    }

    /**
     * Used by both category reads; after a failure it replaces the previous category list with an
     * empty one.
     */
    private fun onErrorCategory() {
        _errorLiveData.postValue(MyApplication.context.getString(R.string.request_failed))
        _categoryListLiveData.postValue(listOf())
    }

    /**
     * Also serves getTherapyByEsCycleId errors. It posts only the message and leaves every list as
     * it was.
     */
    private fun onErrorPostCategory() {
        _errorLiveData.postValue(MyApplication.context.getString(R.string.request_failed))
    }

    private fun onRetrievePostFinish() {
        _loadingVisibility.postValue(false)
    }

    private fun onRetrievePostStart() {
        _loadingVisibility.postValue(true)
    }

    private fun onReceiveCategory(response: JsonObject) {
        if (isSuccess(response)) {
            processCategoryData(response)
        } else {
            // Example: a body whose message is absent or JSON null yields the request_failed text,
            // while a body with message "x" posts "x".
            val errorMessage = response["message"]?.takeIf { !it.isJsonNull }?.asString ?: MyApplication.context.getString(
                R.string.request_failed)
            _errorLiveData.postValue(errorMessage)
        }
    }

    private fun processCategoryData(response: JsonObject) {
        // Expects document to be an object that holds a records array.
        val records = response["document"].asJsonObject["records"].asJsonArray
        val gson = Gson()
        // Gson converts each record to a TherapyCategory, and the result replaces the previous
        // list whole, so three records post a three-item list.
        val categories = records.map { gson.fromJson(it, TherapyCategory::class.java) }
        _categoryListLiveData.postValue(categories)
    }
}
