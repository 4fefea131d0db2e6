package com.velredor.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.velredor.app.ui.broodmare.closedcycle.MareClosedCycleActivity
import com.velredor.app.ui.broodmare.closedcycle.MarePastVisitCycleActivity
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PregnancyTest : AppTest() {
    private lateinit var account: Account
    private lateinit var mareId: String
    private lateinit var cycleId: String
    private lateinit var pregnancyId: String

    private fun json(vararg fields: Pair<String, String>) = JsonObject().apply { fields.forEach { addProperty(it.first, it.second) } }

    private fun record(path: String, id: String) = api("$path/$id", account)["document"].asJsonObject

    /** A mare whose estrous cycle gave a positive diagnosis, so her pregnancy cycle is open. */
    private fun seedPregnantMare() {
        account = newAccount()
        mareId = api("broodmare/add", account, json("id" to "-1", "owner" to account.id, "team_id" to account.teamId,
            "name" to "Stella", "birth_year" to "2015"))["document"].asString
        cycleId = api("estrous_cycle/add", account, json("broodmare" to mareId))["document"].asString
        api("estrous_cycle/update", account, json("id" to cycleId, "insemination" to "1", "pregnant" to "1"))
        pregnancyId = api("pregnancy_cycle/add", account, json("id" to "0", "broodmare" to mareId, "estrous_cycle" to cycleId,
            "ovulation_date" to "2026-04-20", "diagnosis_date" to "2026-05-01", "status" to "0",
            "ehv_vaccination_1_done" to "0", "ehv_vaccination_2_done" to "0", "ehv_vaccination_3_done" to "0"))["document"].asString
    }

    private fun clickRow(recycler: RecyclerView, position: Int) {
        waitUntil("row $position") { recycler.findViewHolderForAdapterPosition(position) != null }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sign in, the mares tab, the mare's row: her details. */
    private fun mareDetails(): BroodMareDetailsActivity {
        val main = signIn(account)
        clickRow(main.findViewById(R.id.recycler_female_horse), 0)
        return next(main, BroodMareDetailsActivity::class.java)
    }

    /** From the mare's details, the cycle button opens her pregnancy control. */
    private fun pregnancyControl(details: BroodMareDetailsActivity = mareDetails()): PregnancyCycleActivity {
        val button = details.findViewById<Button>(R.id.btn_estral_cycle)
        waitUntil("pregnancy loaded") { button.text == details.getString(R.string.pregnancy_control) }
        button.performClick()
        val control = next(details, PregnancyCycleActivity::class.java)
        waitUntil("visits loaded") { control.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle).adapter != null }
        return control
    }

    private fun pickVisitDate(screen: FragmentActivity) {
        screen.click(R.id.et_date_of_visit)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        findPicker(dialog.window!!.decorView)!!.setDate(SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-06-10")!!)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun findPicker(view: android.view.View): SingleDateAndTimePicker? = when (view) {
        is SingleDateAndTimePicker -> view
        is android.view.ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findPicker(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    @Test
    fun openPregnancyControlFromMareDetails() {
        seedPregnantMare()
        val control = pregnancyControl()
        assertEquals("2026-04-20", control.findViewById<TextView>(R.id.tv_ovulation_date).text.toString())
    }

    @Test
    fun addAndEditPregnancyVisit() {
        seedPregnantMare()
        val control = pregnancyControl()
        control.click(R.id.btn_add)
        shadowOf(Looper.getMainLooper()).idle()
        // The visit date is required.
        control.click(R.id.btn_save_new_visit)
        assertEquals(control.getString(R.string.select_start_date_error), control.findViewById<TextView>(R.id.et_date_of_visit).error)

        pickVisitDate(control)
        control.type(R.id.et_fetus, "heartbeat")
        control.click(R.id.btn_save_new_visit)
        val visits = control.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle)
        waitUntil("visit listed") { visits.adapter!!.itemCount == 2 }
        val stored = api("pr_visit/pregnancy_cycle/$pregnancyId", account)["document"].asJsonObject["records"].asJsonArray[0].asJsonObject
        assertEquals("2026-06-10", stored["date"].asString.take(10))

        waitUntil("row shown") { visits.findViewHolderForAdapterPosition(1) != null }
        visits.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_edit).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        control.type(R.id.et_fetus, "twins")
        control.click(R.id.btn_save_new_visit)
        waitUntil("visit edited") { record("pr_visit", stored["id"].asString)["fetus"].asString == "twins" }
    }

    @Test
    fun markVaccinationsDoneAndUndone() {
        seedPregnantMare()
        val control = pregnancyControl()
        val first = control.findViewById<ImageView>(R.id.iv_vaccination1)
        first.performClick()
        assertNotNull(first.drawable)
        waitUntil("first done") { record("pregnancy_cycle", pregnancyId)["ehv_vaccination_1_done"].asString == "1" }
        control.click(R.id.iv_vaccination3)
        waitUntil("third done") { record("pregnancy_cycle", pregnancyId)["ehv_vaccination_3_done"].asString == "1" }
        first.performClick()
        assertNull((first.drawable as BitmapDrawable).bitmap)
        waitUntil("first undone") { record("pregnancy_cycle", pregnancyId)["ehv_vaccination_1_done"].asString == "0" }
        assertEquals("0", record("pregnancy_cycle", pregnancyId)["ehv_vaccination_2_done"].asString)
    }

    @Test
    fun writePregnancyNote() {
        seedPregnantMare()
        val control = pregnancyControl()
        control.click(R.id.btn_edit_note)
        control.type(R.id.et_note, "Calm, eating well")
        val note = control.findViewById<TextView>(R.id.et_note)
        note.dispatchKeyEvent(android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER))
        waitUntil("note saved") { record("pregnancy_cycle", pregnancyId)["notes"]?.asString == "Calm, eating well" }
    }

    @Test
    fun terminatePregnancyUpdatesCycleAndOffersNewOne() {
        seedPregnantMare()
        val details = mareDetails()
        val control = pregnancyControl(details)
        control.click(R.id.btn_cancel_pregnancy)
        pressOk()
        waitUntil("finished") { control.isFinishing }
        assertEquals("1", record("pregnancy_cycle", pregnancyId)["status"].asString)
        assertEquals("0", record("estrous_cycle", cycleId)["pregnant"].asString)
        assertEquals(Activity.RESULT_OK, shadowOf(control).resultCode)
        assertTrue(shadowOf(control).resultIntent.getBooleanExtra("promo_estrous_cycle", false))
        // Back on the details, the new cycle is offered.
        shadowOf(details).receiveResult(Intent(details, PregnancyCycleActivity::class.java), Activity.RESULT_OK, shadowOf(control).resultIntent)
        waitUntil("offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    @Test
    fun recordBirthClosesPregnancy() {
        seedPregnantMare()
        val control = pregnancyControl()
        control.click(R.id.btn_child_birth)
        shadowOf(Looper.getMainLooper()).idle()
        // The date is required.
        control.click(R.id.btn_save_pregnancy)
        assertEquals(control.getString(R.string.enter_delivery_date), ShadowToast.getTextOfLatestToast())

        control.click(R.id.tv_date_of_delivery)
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        val today = Calendar.getInstance()
        picker.updateDate(today[Calendar.YEAR], today[Calendar.MONTH], today[Calendar.DAY_OF_MONTH])
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        control.click(R.id.btn_save_pregnancy)
        waitUntil("closed") { control.isFinishing }
        val cycle = record("pregnancy_cycle", pregnancyId)
        assertEquals("1", cycle["status"].asString)
        assertNotNull(cycle["birth_date"])
        // The mare's cycle goes to her history as a pregnancy.
        val estrous = record("estrous_cycle", cycleId)
        assertEquals("close" to "1", estrous["status"].asString to estrous["pregnant"].asString)
        assertTrue(shadowOf(control).resultIntent.getBooleanExtra("promo_estrous_cycle", false))
    }

    @Test
    fun closedCyclesByYearShowVisitsTreatmentsTherapyAndSummary() {
        account = newAccount()
        val stallionId = api("stallion/add", account, json("id" to "0", "owner" to account.id, "team_id" to account.teamId,
            "name" to "Tornado", "semen_type" to "semen_type_frozen"))["document"].asString
        mareId = api("broodmare/add", account, json("id" to "-1", "owner" to account.id, "team_id" to account.teamId, "name" to "Luna"))["document"].asString
        cycleId = api("estrous_cycle/add", account, json("broodmare" to mareId))["document"].asString
        api("estrous_cycle/update", account, json("id" to cycleId, "status" to "close", "pregnant" to "0", "stallion" to stallionId,
            "diagnosis" to "2025-05-02", "notes" to "Not in foal"))
        val visitId = api("ec_visit/add", account, json("id" to "-1", "estrous_cycle" to cycleId, "date" to "2025-04-28 10:00:00",
            "ovary_left" to "35mm"))["document"].asString
        api("treatment/add", account, json("id" to "0", "owner" to account.id, "name" to "Oxytocin", "es_cycle" to cycleId,
            "ec_visit" to visitId, "doses" to "2", "cost" to "10"))
        api("therapy/add", account, json("owner" to account.id, "es_cycle" to cycleId, "drug" to "Altrenogest", "start_date" to "2025-04-20", "days_duration" to "5"))

        val details = mareDetails()
        waitUntil("cycles loaded") { details.findViewById<Button>(R.id.btn_estral_cycle).text == details.getString(R.string.estral_cycle) }
        details.click(R.id.btn_closed_cycle)
        val closed = next(details, MareClosedCycleActivity::class.java)
        // A year without closed cycles says so.
        closed.click(R.id.et_year)
        pressOk()
        assertEquals(closed.getString(R.string.no_cycle_found), ShadowToast.getTextOfLatestToast())
        closed.click(R.id.et_year)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<android.widget.NumberPicker>(R.id.datePicker).value = 2025
        pressOk()
        clickRow(closed.findViewById(R.id.recycler_closed_cycle), 1)

        val past = next(closed, MarePastVisitCycleActivity::class.java)
        assertEquals("Tornado", past.findViewById<TextView>(R.id.tv_stallion_name).text.toString())
        val visits = past.findViewById<RecyclerView>(R.id.recycler_past_closed_cycle)
        waitUntil("visits") { visits.adapter!!.itemCount == 2 }

        past.click(R.id.btn_treatments)
        shadowOf(Looper.getMainLooper()).idle()
        val treatments = past.findViewById<RecyclerView>(R.id.recycler_list_of_treatment)
        waitUntil("treatments") { treatments.adapter?.itemCount == 2 }
        assertEquals(android.view.View.GONE, past.findViewById<ImageView>(R.id.btn_add).visibility)
        past.supportFragmentManager.popBackStack()

        waitUntil("therapy loaded") { past.click(R.id.btn_therapy); shadowOf(Looper.getMainLooper()).idle()
            past.findViewById<TextView>(R.id.tv_drug_name)?.text?.toString() == "Altrenogest" }
        assertEquals(android.view.View.GONE, past.findViewById<TextView>(R.id.btn_edit).visibility)
        past.supportFragmentManager.popBackStack()
        shadowOf(Looper.getMainLooper()).idle()

        past.click(R.id.btn_summary)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Luna", past.findViewById<TextView>(R.id.tv_broodmare_name).text.toString())
    }
}
