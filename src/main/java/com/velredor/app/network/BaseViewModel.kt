package com.velredor.app.network

import androidx.lifecycle.ViewModel
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.google.gson.JsonObject
import javax.inject.Inject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

open class BaseViewModel : ViewModel() {
    init {
        // Fills each subclass's @Inject HorseApi field before the subclass initialises.
        var type: Class<*>? = javaClass
        while (type != null) {
            type.declaredFields.filter { it.isAnnotationPresent(Inject::class.java) && it.type == HorseApi::class.java }
                .forEach { it.isAccessible = true; it.set(this, horseApi) }
            type = type.superclass
        }
    }

    /**
     * A reply counts as a success only when its status is "success".
     */
    fun isSuccess(json: JsonObject): Boolean =
        json.get("status")?.takeUnless { it.isJsonNull }?.asString == "success"

    companion object {
        /**
         * Built once; the server's address is the web_url setting.
         */
        val horseApi: HorseApi by lazy {
            Retrofit.Builder()
                .baseUrl(MyApplication.context.getString(R.string.web_url))
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(HorseApi::class.java)
        }
    }
}
