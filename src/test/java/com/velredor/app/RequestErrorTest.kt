/*
 * Checks that each screen's view model reports a failed request even when the exception it gets
 * has no message. A java.lang.reflect.Proxy implements HorseApi by answering every call with
 * Observable.error(IOException()). Each entry of the list builds a fresh view model, puts that
 * proxy in its horseApi, fires one request and returns the LiveData the failure should reach. The
 * loop then waits, screen by screen, until that LiveData holds a value.
 */
package com.velredor.app

import androidx.lifecycle.LiveData
import com.velredor.app.data.post.DeletePost
import com.velredor.app.network.HorseApi
import com.velredor.app.ui.addmare.AddBroodmareViewModel
import com.velredor.app.ui.broodmare.BroodmareListViewModel
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.broodmare.estrascycle.PregnancyViewModel
import com.velredor.app.ui.broodmare.pregnancycycle.PrVisitViewModel
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.ui.broodmare.therapy.TherapyViewModel
import com.velredor.app.ui.broodmare.treatments.TreatmentViewModel
import com.velredor.app.ui.common.ImageUploadViewModel
import com.velredor.app.ui.settings.SettingsViewModel
import com.velredor.app.ui.stallion.StallionViewModel
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.lang.reflect.Proxy
import org.junit.Test

class RequestErrorTest : AppTest() {
    /** Every request fails as a dropped connection can: with an exception that carries no message. */
    private val failing = Proxy.newProxyInstance(HorseApi::class.java.classLoader, arrayOf(HorseApi::class.java)) { _, _, _ ->
        Observable.error<Any>(IOException())
    } as HorseApi

    @Test
    fun failureWithoutMessageIsReportedByEachScreensViewModel() {
        // Lambdas are used so that each view model is built and given the failing API only when
        // the loop reaches it. The string labels the wait for that screen. The returned LiveData
        // is the error channel of that view model, which is errorMessage for some classes and
        // errorLiveData for others.
        val requests: List<Pair<String, () -> LiveData<*>>> = listOf(
            "stallions" to { StallionViewModel().run { horseApi = failing; getStallionByOwner("1"); errorMessage } },
            "mare form" to { AddBroodmareViewModel().run { horseApi = failing; deleteBroodmare(DeletePost("1")); errorMessage } },
            "mares" to { BroodmareListViewModel().run { horseApi = failing; getBroodMareByOwner("1"); errorMessage } },
            "diagnosis" to { PregnancyViewModel().run { horseApi = failing; deletePregnancyCycle(DeletePost("1")); errorLiveData } },
            "treatments" to { TreatmentViewModel().run { horseApi = failing; getTreatmentByEstrousCycleId("1"); errorLiveData } },
            "photo" to { ImageUploadViewModel().run { horseApi = failing; uploadPhoto(File("photo.jpg")); errorMessage } },
            "settings" to { SettingsViewModel().run { horseApi = failing; getUserInfo("1"); errorMessage } },
            "pregnancy visits" to { PrVisitViewModel().run { horseApi = failing; getPrVisitList("1"); errorLiveData } },
            "estrous cycles" to { EstrousCycleViewModel().run { horseApi = failing; getEstrousCycle("1"); errorLiveData } },
            "therapy" to { TherapyViewModel().run { horseApi = failing; getAllTherapyCategories(); errorLiveData } },
            "pregnancy cycles" to { PregnancyCycleViewModel().run { horseApi = failing; getPregnancyCycleByBroodmare("1"); errorLiveData } },
        )
        requests.forEach { (screen, request) ->
            val error = request()
            // The value is polled rather than read once, so an error that is posted later still
            // counts. Any non-null value passes, because an exception without a message gives no
            // text to compare.
            waitUntil("$screen error") { error.value != null }
        }
    }
}
