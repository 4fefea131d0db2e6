/*
 * Robolectric tests of a mare's pregnancy control screen and of the closed cycle screens, built on
 * the CycleScreens helpers. In the pregnancy tests, seedPregnantMare must run first: it creates
 * the account, a mare, an estrous cycle with a visit and an open pregnancy cycle. It keeps
 * account, cycleId and pregnancyId in fields that record and the checks read. pregnancyControl
 * then opens the mare's details and follows the cycle button to the pregnancy screen. Each test
 * checks both what the screen shows and the stored records fetched back with api.
 */
package com.velredor.app

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.ui.broodmare.closedcycle.MareClosedCycleActivity
import com.velredor.app.ui.broodmare.closedcycle.MarePastVisitCycleActivity
import com.velredor.app.ui.broodmare.closedcycle.SummaryFragment
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

class PregnancyTest : CycleScreens() {
    private lateinit var account: Account
    private lateinit var cycleId: String
    private lateinit var pregnancyId: String

    /**
     * Fetches one stored document by id under the path. account must already be set, so this is
     * only called after seeding.
     */
    private fun record(path: String, id: String) = api("$path/$id", account)["document"].asJsonObject

    /** A mare whose estrous cycle gave a positive diagnosis, so her pregnancy cycle is open. */
    private fun seedPregnantMare() {
        account = newAccount()
        val mare = seedMare(account)
        cycleId = seedCycle(account, mare)
        seedVisit(account, cycleId, "1")
        // The pregnancy cycle starts with status "0" and all three vaccinations at "0", so the
        // tests can watch each value change.
        pregnancyId = api("pregnancy_cycle/add", account, json("id" to "0", "broodmare" to mare, "estrous_cycle" to cycleId,
            "ovulation_date" to "2026-04-20", "diagnosis_date" to "2026-05-01", "status" to "0",
            "ehv_vaccination_1_done" to "0", "ehv_vaccination_2_done" to "0", "ehv_vaccination_3_done" to "0"))["document"].asString
    }

    /**
     * Returns just the built activity. nextController is used directly when the lifecycle must be
     * driven, as in the recreate check.
     */
    private fun <T : Activity> next(from: Activity, type: Class<T>): T = nextController(from, type).get()

    private fun <T : Activity> nextController(from: Activity, type: Class<T>): ActivityController<T> {
        // nextStartedActivity removes the intent from the queue, so each started screen can be
        // taken only once.
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup()
    }

    /** Sign in, the mare from the mares tab, then her cycle button: her pregnancy control. */
    private fun pregnancyControl(): PregnancyCycleActivity {
        openMare(account)
        // With a pregnancy open, the details' cycle button must read pregnancy_control and lead to
        // the pregnancy screen.
        assertEquals(str(R.string.pregnancy_control), details.findViewById<Button>(R.id.btn_estral_cycle).text)
        details.click(R.id.btn_estral_cycle)
        return next(details, PregnancyCycleActivity::class.java)
    }

    /**
     * Runs the tasks waiting on the main looper, so work posted by a click has finished before the
     * test goes on.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun openPregnancyControlFromMareDetails() {
        seedPregnantMare()
        val control = pregnancyControl()
        assertEquals("2026-04-20", text(control.window.decorView, R.id.tv_ovulation_date))
    }

    @Test
    fun addAndEditPregnancyVisit() {
        seedPregnantMare()
        val control = pregnancyControl()
        control.click(R.id.btn_add)
        idle()
        // The visit date is required.
        control.click(R.id.btn_save_new_visit)
        // Saving without a date must put select_start_date_error on the date field.
        assertEquals(str(R.string.select_start_date_error), error(control.window.decorView, R.id.et_date_of_visit))

        control.click(R.id.et_date_of_visit)
        pickDateTime(2026, 6, 10, 9, 30)
        control.type(R.id.et_fetus, "heartbeat")
        control.click(R.id.btn_save_new_visit)
        val visits = control.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle)
        // The list holds one row more than there are stored visits: 2 with one visit here, 1 with
        // none in the delete test. Row 1 is the first visit.
        waitUntil("visit listed") { visits.adapter!!.itemCount == 2 }
        val stored = api("pr_visit/pregnancy_cycle/$pregnancyId", account)["document"].asJsonObject["records"].asJsonArray[0].asJsonObject
        // Only the first ten characters, the year-month-day part, are compared, since the visit
        // was also given a time of 09:30.
        assertEquals("2026-06-10", stored["date"].asString.take(10))

        inArabic {
            // Row 1 is the visit just added; its edit link reopens the form filled with it.
            row(visits, 1).findViewById<TextView>(R.id.tv_edit).performClick()
            idle()
            control.type(R.id.et_fetus, "twins")
            control.click(R.id.btn_save_new_visit)
        }
        // The edit is checked on the server record, polling until the fetus text reads twins.
        waitUntil("visit edited") { record("pr_visit", stored["id"].asString)["fetus"].asString == "twins" }
        // a phone set to Arabic still sends the server its date in Latin digits
        assertEquals("2026-06-10", record("pr_visit", stored["id"].asString)["date"].asString.take(10))
    }

    @Test
    fun deletePregnancyVisit() {
        seedPregnantMare()
        api("pr_visit/add", account, json("id" to "-1", "pregnancy_cycle" to pregnancyId, "date" to "2026-06-10"))
        val control = pregnancyControl()
        val visits = control.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle)
        // The delete link must ask with delete_ev_visit_message. After yes, the row goes away and
        // the server lists no visits for the pregnancy.
        row(visits, 1).findViewById<TextView>(R.id.tv_delete).performClick()
        assertEquals(str(R.string.delete_ev_visit_message), message())
        yes()
        waitUntil("visit gone") { visits.adapter!!.itemCount == 1 }
        assertEquals(0, api("pr_visit/pregnancy_cycle/$pregnancyId", account)["document"].asJsonObject["records"].asJsonArray.size())
    }

    @Test
    fun markVaccinationsDoneAndUndone() {
        seedPregnantMare()
        val control = pregnancyControl()
        val first = control.findViewById<ImageView>(R.id.iv_vaccination1)
        // Tapping a vaccination shows an image and stores "1" for it. Tapping it again leaves a
        // drawable without a bitmap and stores "0". The second vaccination is never touched and
        // must stay "0".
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
        // The note field must take plain text; only the class bits of its input type are compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, control.findViewById<TextView>(R.id.et_note).inputType and InputType.TYPE_MASK_CLASS)
        control.type(R.id.et_note, "Calm, eating well")
        // Pressing Enter in the note field saves it. The safe call on notes covers a record that
        // has no notes yet.
        control.findViewById<TextView>(R.id.et_note).dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil("note saved") { record("pregnancy_cycle", pregnancyId)["notes"]?.asString == "Calm, eating well" }
    }

    @Test
    fun terminatePregnancyUpdatesCycleAndOffersNewOne() {
        seedPregnantMare()
        val control = pregnancyControl()
        // After confirming, terminating closes the screen and sets the pregnancy status to "1". It
        // also marks the estrous cycle as not pregnant and returns promo_estrous_cycle so the
        // details offer a new cycle.
        control.click(R.id.btn_cancel_pregnancy)
        yes()
        waitUntil("finished") { control.isFinishing }
        assertEquals("1", record("pregnancy_cycle", pregnancyId)["status"].asString)
        assertEquals("0", record("estrous_cycle", cycleId)["pregnant"].asString)
        assertTrue(shadowOf(control).resultIntent.getBooleanExtra("promo_estrous_cycle", false))
        // Back on the details, a new cycle is offered.
        shadowOf(details).receiveResult(Intent(details, PregnancyCycleActivity::class.java), shadowOf(control).resultCode, shadowOf(control).resultIntent)
        waitUntil("offer") { dialog().isShowing && message() == str(R.string.new_estral_message) }
    }

    @Test
    fun recordBirthClosesPregnancy() {
        seedPregnantMare()
        val control = pregnancyControl()
        control.click(R.id.btn_child_birth)
        idle()
        // The date is required.
        control.click(R.id.btn_save_pregnancy)
        // Saving the birth without a date must only show the enter_delivery_date toast.
        assertEquals(str(R.string.enter_delivery_date), ShadowToast.getTextOfLatestToast())

        control.click(R.id.tv_date_of_delivery)
        val today = Calendar.getInstance()
        // Calendar.MONTH counts from 0, so 1 is added to get the month number for today.
        pickDate(today[Calendar.YEAR], today[Calendar.MONTH] + 1, today[Calendar.DAY_OF_MONTH])
        control.click(R.id.btn_save_pregnancy)
        waitUntil("closed") { control.isFinishing }
        val cycle = record("pregnancy_cycle", pregnancyId)
        assertEquals("1", cycle["status"].asString)
        assertNotNull(cycle["birth_date"])
        // The mare's cycle goes to her history as a pregnancy.
        val estrous = record("estrous_cycle", cycleId)
        // A birth closes the estrous cycle as pregnant, with status close and pregnant "1". In the
        // termination test, pregnant becomes "0" instead.
        assertEquals("close" to "1", estrous["status"].asString to estrous["pregnant"].asString)
        assertTrue(shadowOf(control).resultIntent.getBooleanExtra("promo_estrous_cycle", false))
    }

    @Test
    fun closedCyclesByYearShowVisitsTreatmentsTherapyAndSummary() {
        account = newAccount()
        // This test seeds its own account and a cycle with a stallion. It then closes the cycle
        // with a 2025 diagnosis, so that picking 2025 finds it.
        cycleId = seedCycle(account, seedMare(account), seedStallion(account))
        api("estrous_cycle/update", account, json("id" to cycleId, "status" to "close", "pregnant" to "0", "diagnosis" to "2025-05-02"))
        val visitId = seedVisit(account, cycleId, "0")["document"].asString
        // A treatment tied to the cycle's visit and a therapy tied to the cycle, to be seen later
        // on the past cycle screens.
        api("treatment/add", account, json("owner" to account.id, "name" to "Oxytocin", "es_cycle" to cycleId,
            "ec_visit" to visitId, "doses" to "2", "cost" to "10"))
        api("therapy/add", account, json("owner" to account.id, "es_cycle" to cycleId, "drug" to "Altrenogest", "start_date" to "2025-04-20"))

        openMare(account)
        details.click(R.id.btn_closed_cycle)
        val closed = next(details, MareClosedCycleActivity::class.java)
        // A year without closed cycles says so.
        closed.click(R.id.et_year)
        // Confirming the year picker at its starting value must find no closed cycle and show the
        // no_cycle_found toast.
        yes()
        assertEquals(str(R.string.no_cycle_found), ShadowToast.getTextOfLatestToast())
        closed.click(R.id.et_year)
        dialog().findViewById<NumberPicker>(R.id.datePicker).value = 2025
        yes()
        row(closed.findViewById(R.id.recycler_closed_cycle), 1).performClick()

        val pastController = nextController(closed, MarePastVisitCycleActivity::class.java)
        val past = pastController.get()
        val screen = past.window.decorView
        assertEquals("Thunder", text(screen, R.id.tv_stallion_name))
        row(past.findViewById(R.id.recycler_past_closed_cycle), 1)

        past.click(R.id.btn_treatments)
        idle()
        row(past.findViewById(R.id.recycler_list_of_treatment), 1)
        // The past cycle screens are read-only: the treatment list has no add button and the
        // therapy has no edit button.
        assertEquals(View.GONE, past.findViewById<View>(R.id.btn_add).visibility)
        // Popping the back stack returns to the past cycle screen before the next button is tried.
        past.supportFragmentManager.popBackStack()

        // The therapy button is clicked again on every poll, followed by a looper pass, until the
        // therapy fragment shows the drug.
        waitUntil("therapy") { past.click(R.id.btn_therapy); idle(); past.findViewById<TextView>(R.id.tv_drug_name)?.text == "Altrenogest" }
        assertEquals(View.GONE, past.findViewById<View>(R.id.btn_edit).visibility)
        past.supportFragmentManager.popBackStack()
        idle()

        past.click(R.id.btn_summary)
        idle()
        // The summary must show the mare's name.
        assertEquals("Bella", text(screen, R.id.tv_broodmare_name))
        // a turn of the screen keeps the summary
        assertTrue(pastController.recreate().get().supportFragmentManager.fragments.last() is SummaryFragment)
    }
}
