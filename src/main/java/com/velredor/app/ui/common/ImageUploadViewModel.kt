/*
 * Uploads one image file as a multipart request and reports the outcome through three LiveData
 * streams: loading state, an error message and the returned image id. uploadPhoto runs the request
 * on the io scheduler and delivers results on the main thread. It turns loading on at subscribe
 * and off at termination, so observers see true and then false around each upload. horseApi is
 * field-injected and must be set before uploadPhoto is called.
 */
package com.velredor.app.ui.common

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.network.BaseViewModel
import com.velredor.app.network.HorseApi
import com.velredor.app.util.Utils
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import javax.inject.Inject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ImageUploadViewModel : BaseViewModel() {

    @Inject
    lateinit var horseApi: HorseApi

     private val _loadingVisibility : MutableLiveData<Boolean> = MutableLiveData()
    public val loadingVisibility : LiveData<Boolean> = _loadingVisibility

    private val _errorMessage  : MutableLiveData<String> = MutableLiveData()
    val errorMessage : LiveData<String> = _errorMessage
    private val _imageId : MutableLiveData<String> =MutableLiveData()
    val imageIdLiveData : LiveData<String> = _imageId
    fun uploadPhoto(imageFile : File) {

    // create RequestBody instance from file
        val requestFile = RequestBody.create("multipart/form-data".toMediaTypeOrNull(), imageFile)

    // MultipartBody.Part is used to send also the actual file name
        val body = MultipartBody.Part.createFormData("image", imageFile.name, requestFile)
        val bearer = Utils.getBearer()
         // doOnTerminate runs on both success and error, so loading is cleared either way; the
         // error branch also clears it itself before posting the failure message.
         horseApi.uploadPhoto(bearer, body).subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .doOnSubscribe {
                     onStartPhotoUpload()
                 }
                 .doOnTerminate { onFinishPhotoUpload() }
                 .subscribe ( {
                     if (it != null) {
                         onRetrieveSuccess(it)
                     }
                 }, {
                     Log.e("getDataInquiary", it.message ?: "")
                     _loadingVisibility.postValue(false)
                     onRetrieveError()
                 })
    }
    private fun onRetrieveError() {
        _errorMessage.postValue(MyApplication.context.getString(R.string.image_upload_failed))
    }

    /**
     * Only a response that isSuccess accepts publishes an id, read as a string from its document
     * field; other responses post nothing, so no error appears either.
     */
    private fun onRetrieveSuccess(response: JsonObject) {
        if (isSuccess(response)) {
            _imageId.postValue(response.get("document").asString)
        }


    }

    private fun onFinishPhotoUpload() {
        _loadingVisibility.postValue(false)
    }

    private fun onStartPhotoUpload() {
        _loadingVisibility.postValue(true)
    }
}
