/*
 * Drives the estrous cycle screen through its care tasks as a user would: treatments with their
 * costs, treatment names picked in the visit form, a therapy with its category, and the pregnancy
 * diagnosis with both outcomes. Each test makes a fresh account, seeds what it needs through
 * server requests, then goes from the mare's details to her cycle screen with the CycleScreens
 * helpers, which set details and cycleIntent before any check reads them. Screens are fragments
 * stacked in NewEstrousActivity, and await returns the root view of the top one once it has the
 * expected type. Form checks trip each validation error in the order the form tests its fields,
 * then fill that field and save again.
 */
package com.velredor.app

import android.app.Activity
import android.view.View
import android.widget.Spinner
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.ui.broodmare.estrascycle.AddPregnantFragment
import com.velredor.app.ui.broodmare.estrascycle.NewEcVisitFragment
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousActivity
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousCycleFragment
import com.velredor.app.ui.broodmare.estrascycle.NotPregnantFragment
import com.velredor.app.ui.broodmare.estrascycle.PregnancyDiagnosisFragment
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.ui.broodmare.therapy.AddTherapyFragment
import com.velredor.app.ui.broodmare.therapy.TherapyDetailsFragment
import com.velredor.app.ui.broodmare.therapy.TherapyViewModel
import com.velredor.app.ui.broodmare.treatments.AddTreatmentFragment
import com.velredor.app.ui.broodmare.treatments.TreatmentFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Within a mare's estrous cycle: treatments and their costs, therapy, pregnancy diagnosis. */
class CycleCareTest : CycleScreens() {
    @Test
    fun addEditAndDeleteTreatments() {
        // openCycle(account) seeds a mare and a cycle with no stallion, so the treatments list
        // starts empty.
        val cycle = openCycle(newAccount())
        cycle.click(R.id.btn_treatments)
        var list = cycle.await<TreatmentFragment>()
        // The empty notice shows before anything is added, and it returns below once the only
        // treatment is deleted.
        waitUntil("empty list") { list.findViewById<View>(R.id.tv_empty).visibility == View.VISIBLE }
        list.click(R.id.btn_add)
        var form = cycle.await<AddTreatmentFragment>()
        // A blank save flags only the name, so each later save shows the next field the form
        // checks: name, then dose, then price.
        form.click(R.id.btn_add_treatment)
        assertEquals(str(R.string.empty_field), error(form, R.id.et_treatment_name))
        form.type(R.id.et_treatment_name, "Oxytocin")
        form.type(R.id.et_drug_dose, "2.5")
        form.type(R.id.et_drug_dose_price, "much")
        form.click(R.id.btn_add_treatment)
        // A typed dose of 2.5 is refused with the empty-field error; the two taps on the increase
        // control then give the 2 doses the row shows.
        assertEquals(str(R.string.empty_field), error(form, R.id.et_drug_dose))
        form.click(R.id.tv_increase_drug_dose)
        form.click(R.id.tv_increase_drug_dose)
        form.click(R.id.btn_add_treatment)
        // The non-numeric price much is refused once the dose is valid.
        assertEquals(str(R.string.empty_field), error(form, R.id.et_drug_dose_price))
        // A price written with a decimal comma is accepted and shown as 12.5.
        form.type(R.id.et_drug_dose_price, "12,5")
        form.click(R.id.btn_add_treatment)

        list = cycle.await<TreatmentFragment>()
        // The expected total is the entered price, 12.5, not that price times the 2 doses.
        waitUntil("total") { text(list, R.id.tv_total_cost) == "\u20ac 12.5" }
        val rows = list.findViewById<RecyclerView>(R.id.recycler_list_of_treatment)
        // Position 0 of this list holds no treatment, so the first treatment is at position 1 and
        // the emptied list below still counts one item.
        assertEquals(listOf("Oxytocin", "2", "12.5"), listOf(R.id.tv_name, R.id.tv_number_of_doses, R.id.tv_cost).map { text(row(rows, 1), it) })

        // The edit opens the same form filled from the saved treatment; only the price changes,
        // and the total is then shown as € 20.0, with one decimal.
        row(rows, 1).click(R.id.edit)
        form = cycle.await<AddTreatmentFragment>()
        assertEquals("Oxytocin", text(form, R.id.et_treatment_name))
        form.type(R.id.et_drug_dose_price, "20")
        form.click(R.id.btn_add_treatment)
        list = cycle.await<TreatmentFragment>()
        waitUntil("new total") { text(list, R.id.tv_total_cost) == "\u20ac 20.0" }

        // Deleting asks delete_treatment first; after yes, the list drops to its one non-treatment
        // item, the total falls to € 0.0 and the empty notice is back.
        row(rows, 1).click(R.id.iv_delete)
        assertEquals(str(R.string.delete_treatment), message())
        yes()
        waitUntil("deleted") { rows.adapter!!.itemCount == 1 }
        assertEquals("\u20ac 0.0", text(list, R.id.tv_total_cost))
        assertEquals(View.VISIBLE, list.findViewById<View>(R.id.tv_empty).visibility)
    }

    @Test
    fun addAndDeleteTreatmentNamesInVisitForm() {
        val account = newAccount()
        val cycle = openCycle(account)
        // an earlier treatment without a name keeps a row of its own, so the rows after it match
        api("treatment/add", account, json("owner" to account.id, "doses" to "1"))
        // The visit form's spinner lists treatment names; the add icon opens a dialog whose typed
        // name becomes the selected entry.
        cycle.click(R.id.tv_new_visit)
        val form = cycle.await<NewEcVisitFragment>()
        val names = form.findViewById<Spinner>(R.id.spinner_treatments)
        form.click(R.id.iv_add_treatments)
        typeInDialog("Oxytocin")
        waitUntil("new name selected") { names.selectedItem == "Oxytocin" }
        // Deleting the selected name asks the same question as the treatments list does, and two
        // entries remain once Oxytocin is gone.
        form.click(R.id.iv_delete_treatments)
        assertEquals(str(R.string.delete_treatment), message())
        yes()
        waitUntil("name deleted") { names.count == 2 }

        form.click(R.id.iv_add_treatments)
        typeInDialog("Altrenogest")
        waitUntil("new name selected") { names.selectedItem == "Altrenogest" }
        // A visit needs its date before it saves; the picker is set to 10 March 2024 09:30.
        form.click(R.id.et_date_of_visit)
        pickDateTime(2024, 3, 10, 9, 30)
        form.click(R.id.btn_save_new_visit)
        // The saved visit is the row at position 1 and lists exactly the name that was selected at
        // save time.
        waitUntil("visit with its treatment") { text(row(visits(cycle), 1), R.id.tv_treatments) == "Altrenogest" }
        // an edit that leaves the treatment as it was keeps that one treatment linked
        row(visits(cycle), 1).click(R.id.tv_edit)
        val edit = cycle.await<NewEcVisitFragment>()
        waitUntil("visit's treatment shown") { edit.findViewById<Spinner>(R.id.spinner_treatments).selectedItem == "Altrenogest" }
        // Saving without changes returns to the cycle fragment, and the wait on the progress lets
        // the reload finish before the server is queried.
        edit.click(R.id.btn_save_new_visit)
        cycle.await<NewEstrousCycleFragment>()
        waitUntil("visits reloaded") { !loading(cycle) }
        // Reads the visits stored for the cycle whose id the cycle screen was opened with; the
        // first record must still link exactly one treatment, not a second copy from the unchanged
        // save.
        val stored = api("ec_visit/estrous_cycle/" + cycleIntent!!.getStringExtra("estrous_cycle"), account)["document"].asJsonObject["records"]
        assertEquals(1, stored.asJsonArray[0].asJsonObject["treatments"].asJsonArray.size())
    }

    @Test
    fun addViewAndEditTherapy() {
        val account = newAccount()
        // therapy categories are shared by all users: start without any
        api("therapy_category", account)["document"].asJsonObject["records"].asJsonArray.forEach {
            api("therapy_category/delete", account, json("id" to it.asJsonObject["id"].asString))
        }
        val cycle = openCycle(account)
        // The button reads insert_therapy while the cycle has no therapy and view_therapy once one
        // is saved, and the waits use this to tell the two states apart.
        waitUntil("therapy button") { text(cycle.window.decorView, R.id.btn_therapy) == str(R.string.insert_therapy) }
        cycle.click(R.id.btn_therapy)
        var form = cycle.await<AddTherapyFragment>()
        form.click(R.id.btn_add_therapy)
        // The start date is checked before the days, so the first save flags only the date.
        assertEquals(str(R.string.select_start_date_error), error(form, R.id.et_date_of_visit))
        form.click(R.id.et_date_of_visit)
        pickDate(2024, 3, 1)
        // A non-numeric day count is refused with the empty-field error.
        form.type(R.id.et_therapy_days, "five")
        form.click(R.id.btn_add_therapy)
        assertEquals(str(R.string.empty_field), error(form, R.id.et_therapy_days))
        form.type(R.id.et_therapy_days, "5")

        val categories = form.findViewById<Spinner>(R.id.spinner_category)
        form.click(R.id.iv_add_category)
        typeInDialog("Antibiotics")
        // With the shared categories cleared, the spinner count follows only what this test adds:
        // 1 after the add, 0 after the delete.
        waitUntil("category added") { categories.count == 1 }
        form.click(R.id.iv_delete_category)
        assertEquals(str(R.string.delete_therapy_category), message())
        yes()
        waitUntil("category deleted") { categories.count == 0 }
        form.click(R.id.btn_add_therapy)
        // Saving with no category left shows a toast instead of a field error.
        toast(R.string.select_category)

        form.click(R.id.iv_add_category)
        typeInDialog("Hormones")
        waitUntil("category added") { categories.count == 1 }
        form.type(R.id.et_drug_name, "Regumate")
        // Route position 3 is the one the details later show as Oral.
        form.findViewById<Spinner>(R.id.spinner_route).setSelection(3)
        form.click(R.id.btn_add_therapy)
        cycle.await<NewEstrousCycleFragment>()
        waitUntil("therapy saved") { text(cycle.window.decorView, R.id.btn_therapy) == str(R.string.view_therapy) }

        cycle.click(R.id.btn_therapy)
        var view = cycle.await<TherapyDetailsFragment>()
        waitUntil("category") { text(view, R.id.tv_therapy_category) == "Hormones" }
        assertEquals(listOf("Regumate", "Oral"), listOf(R.id.tv_drug_name, R.id.tv_medicine_administration).map { text(view, it) })
        // Each calendar card shows a day of the month: a start on 1 March plus the 5 therapy days
        // gives an end day of 6.
        assertEquals(listOf("1", "6"), listOf(R.id.cal_start, R.id.cal_end).map { text(view.findViewById(it), R.id.tv_month_day) })

        // Editing reopens the form filled from the saved therapy; the save returns to the details,
        // which are closed to get back to the cycle.
        view.click(R.id.btn_edit)
        form = cycle.await<AddTherapyFragment>()
        assertEquals("Regumate", text(form, R.id.et_drug_name))
        form.type(R.id.et_drug_name, "Altrenogest")
        form.click(R.id.btn_add_therapy)
        cycle.await<TherapyDetailsFragment>().click(R.id.btn_close)
        cycle.await<NewEstrousCycleFragment>()
        // The therapy list lives in the activity's TherapyViewModel, and waiting until its first
        // entry carries the new drug makes the details opened next show the edited therapy.
        val therapies = ViewModelProvider(cycle)[TherapyViewModel::class.java].therapyListLiveData
        waitUntil("therapy reloaded") { therapies.value?.firstOrNull()?.drug == "Altrenogest" }
        cycle.click(R.id.btn_therapy)
        view = cycle.await<TherapyDetailsFragment>()
        assertEquals("Altrenogest", text(view, R.id.tv_drug_name))
    }

    @Test
    fun diagnosisRefusedWithoutInseminationOrStallion() {
        val account = newAccount()
        // The cycle is seeded with no stallion and, at first, no visits, so the diagnosis button
        // hits each refusal in turn.
        val cycleId = seedCycle(account, seedMare(account))
        openMare(account)
        // openCycle() with no account reuses the mare already opened and presses her cycle button
        // again, seeding nothing.
        openCycle().click(R.id.btn_pregnancy_diagnosis)
        toast(R.string.broodmare_not_inseminated)
        // An inseminated visit clears the first refusal and leaves the missing stallion as the
        // reason.
        seedVisit(account, cycleId, "1")
        openCycle().click(R.id.btn_pregnancy_diagnosis)
        toast(R.string.error_message_no_stallion_selected_for_insemination)
    }

    /** Opens the diagnosis of a cycle with a stallion and an inseminated visit. */
    private fun openDiagnosis(account: Account): Pair<NewEstrousActivity, View> {
        // A stallion together with an inseminated visit passes both checks the refusal test trips,
        // so the diagnosis form opens.
        val cycleId = seedCycle(account, seedMare(account), seedStallion(account))
        seedVisit(account, cycleId, "1")
        openMare(account)
        val cycle = openCycle()
        cycle.click(R.id.btn_pregnancy_diagnosis)
        return Pair(cycle, cycle.await<PregnancyDiagnosisFragment>())
    }

    @Test
    fun diagnosePregnant() {
        val (cycle, form) = openDiagnosis(newAccount())
        // Pregnant needs both dates and checks ovulation first; the error joins the empty-field
        // text and the field's name with a comma.
        form.click(R.id.iv_pregnant)
        assertEquals(str(R.string.empty_field) + "," + str(R.string.ovulation_date), error(form, R.id.et_ovulation_date))
        form.click(R.id.et_ovulation_date)
        // pickDate counts months from 1, so 4 is April; these dates come back below as 2024-04-02
        // and 2024-04-20.
        pickDate(2024, 4, 2)
        form.click(R.id.iv_pregnant)
        assertEquals(str(R.string.empty_field) + "," + str(R.string.diagnosis_date), error(form, R.id.et_diagnosis_date))
        form.click(R.id.et_diagnosis_date)
        pickDate(2024, 4, 20)
        form.click(R.id.iv_pregnant)
        // With both dates set, the choice is confirmed in a dialog before the pregnancy cycle is
        // made.
        assertEquals(str(R.string.are_you_sure), message())
        yes()

        val start = cycle.await<AddPregnantFragment>()
        // The PregnancyCycleViewModel is taken from the top fragment, the pregnancy start screen,
        // and its cycle must be loaded before the delivery date is picked.
        val pregnancyVM = ViewModelProvider(cycle.supportFragmentManager.fragments.last())[PregnancyCycleViewModel::class.java]
        waitUntil("pregnancy cycle") { pregnancyVM.pregnancyCycle.value != null }
        start.click(R.id.cal_view)
        pickDate(2025, 3, 10)
        // Picking the delivery date starts a request, and its progress must be gone before the
        // start button is pressed.
        waitUntil("delivery date saved") { start.findViewById<View>(R.id.rl_progress).visibility == View.GONE }
        start.click(R.id.btn_start_pregnancy_cycle)
        // Starting the pregnancy cycle finishes the cycle screen with RESULT_OK and launches
        // PregnancyCycleActivity.
        assertTrue(cycle.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cycle).resultCode)
        val started = shadowOf(cycle).nextStartedActivity
        assertEquals(PregnancyCycleActivity::class.java.name, started.component!!.className)
        val pregnancy = started.getParcelableExtra<PregnancyCycle>("pregnancy_cycle")!!
        val estrous = cycleIntent!!.getStringExtra("estrous_cycle")
        // The new pregnancy cycle links back to the estrous cycle id, carries both diagnosis dates
        // and the delivery date, and starts with status 0.
        assertEquals(listOf(estrous, "2024-04-02", "2024-04-20", "0", "2025-03-10"),
            listOf(pregnancy.estrous_cycle, pregnancy.ovulation_date, pregnancy.diagnosis_date, pregnancy.status, pregnancy.birth_preview_date))
        assertEquals(estrous, started.getParcelableExtra<EstrousCycle>("estrous_cycle")!!.id)

        // the mare's details now lead to the pregnancy control of the stored cycle
        shadowOf(details).receiveResult(cycleIntent, Activity.RESULT_OK, null)
        // After the result, the cycle button reads pregnancy_control and opens the same pregnancy
        // cycle with the saved delivery date.
        waitUntil("pregnancy control") { text(details.window.decorView, R.id.btn_estral_cycle) == str(R.string.pregnancy_control) }
        details.click(R.id.btn_estral_cycle)
        val control = shadowOf(details).nextStartedActivity.getParcelableExtra<PregnancyCycle>("pregnancy_cycle")!!
        assertEquals(listOf(pregnancy.id, "2025-03-10"), listOf(control.id, control.birth_preview_date))
    }

    @Test
    fun diagnoseNotPregnant() {
        val (cycle, form) = openDiagnosis(newAccount())
        // Not pregnant needs only the diagnosis date, and the ovulation field gets no error.
        form.click(R.id.iv_not_pregnant)
        assertEquals(str(R.string.empty_field) + "," + str(R.string.diagnosis_date), error(form, R.id.et_diagnosis_date))
        assertEquals(null, error(form, R.id.et_ovulation_date))
        form.click(R.id.et_diagnosis_date)
        pickDate(2024, 4, 20)
        form.click(R.id.iv_not_pregnant)
        assertEquals(str(R.string.are_you_sure), message())
        yes()
        // RESULT_OK is already set while the not-pregnant screen shows, before any new cycle is
        // started.
        val notPregnant = cycle.await<NotPregnantFragment>()
        assertEquals(Activity.RESULT_OK, shadowOf(cycle).resultCode)

        // a new cycle is offered; it opens in place of this screen, without the closed cycle's stallion
        notPregnant.click(R.id.btn_start_new_estrous_cycle)
        waitUntil("new cycle screen") { cycle.isFinishing }
        // The next cycle screen is built from the intent that the finishing screen started.
        val next = Robolectric.buildActivity(NewEstrousActivity::class.java, shadowOf(cycle).nextStartedActivity).setup().get()
        next.await<NewEstrousCycleFragment>()
        // The new cycle's title starts with Cycle 2, its stallion name is not Thunder, and its
        // visit list holds only the item at position 0.
        waitUntil("new cycle") { text(next.window.decorView, R.id.txtTitle).startsWith("Cycle 2") && !loading(next) }
        assertNotEquals("Thunder", text(next.window.decorView, R.id.tv_stallion_name))
        assertEquals(1, visits(next).adapter!!.itemCount)
    }
}
