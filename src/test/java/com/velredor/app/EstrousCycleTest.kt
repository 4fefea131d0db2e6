/*
 * Walks the estrous cycle screen through its main jobs: opening a new cycle and reopening the
 * current one, adding, editing and deleting visits, insemination, stallion and semen type, the
 * cycle note and closing by hand. The data each step starts from is seeded with server requests,
 * then the mare's details and her cycle screen are opened through CycleScreens. openCycle() may be
 * called again on the same details to reopen the stored cycle and check what was saved. Some tests
 * set up a failure, such as an expired token, a visit deleted on the server or a cycle id that
 * doesn't load, and check the toast that reports it.
 */
package com.velredor.app

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.broodmare.estrascycle.NewEcVisitFragment
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousActivity
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousCycleFragment
import com.velredor.app.ui.broodmare.selectstallion.SelectStallionDetailsFragment
import com.velredor.app.ui.broodmare.selectstallion.SelectStallionListFragment
import com.velredor.app.ui.stallion.StallionDosesFragment
import com.velredor.app.ui.stallion.addstallion.SelectTypeOfSeedFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A mare's estrous cycle: opening it, its visits, insemination, stallion and semen, note, closing. */
class EstrousCycleTest : CycleScreens() {
    @Test
    fun openNewCycleAndReopenCurrent() {
        val account = newAccount()
        seedMare(account)
        openMare(account)
        // a request that fails (here an expired session) says so
        val token = PreferenceManager.instance.bearerKey
        PreferenceManager.instance.bearerKey = "expired"
        details.click(R.id.btn_estral_cycle)
        // With no cycle yet, the button asks to start a new one before the request is sent.
        assertEquals(str(R.string.new_estral_message), message())
        yes()
        toast(R.string.network_error)
        // Putting the real token back lets the next openCycle succeed.
        PreferenceManager.instance.bearerKey = token

        val title = openCycle().findViewById<TextView>(R.id.txtTitle).text.toString()
        // The title ends with the id of the cycle the screen was opened with.
        assertTrue(title.endsWith("ID Ciclo:" + cycleIntent!!.getStringExtra("estrous_cycle")))

        // her cycles have reloaded: the button reopens the same cycle without asking
        val cycles = ViewModelProvider(details.supportFragmentManager.findFragmentByTag("DETAILS")!!)[EstrousCycleViewModel::class.java]
        waitUntil("reload") { cycles.estrousCycleListLive.value?.isNotEmpty() == true }
        // The second open shows no dialog: openCycle clears the recorded dialogs first, so a null
        // latest dialog means nothing was asked.
        assertEquals(title, openCycle().findViewById<TextView>(R.id.txtTitle).text.toString())
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun addEditAndDeleteVisit() {
        var cycle = openCycle(newAccount())
        cycle.findViewById<View>(R.id.tv_new_visit).performClick()
        var form = cycle.await<NewEcVisitFragment>()
        form.click(R.id.btn_save_new_visit)
        // Saving without a date flags the date field first.
        assertEquals(str(R.string.select_start_date_error), error(form, R.id.et_date_of_visit))
        // a turn of the screen keeps the form
        cycle = cycleController.recreate().get()
        // After recreate the form is looked up again on the new activity, since the old view no
        // longer belongs to it.
        form = cycle.await<NewEcVisitFragment>()

        form.click(R.id.et_date_of_visit)
        pickDateTime(2024, 3, 10, 9, 30)
        // The field shows day/month/year with hours and minutes, while the row below shows the
        // stored form 2024-03-10 09:30:00.
        assertEquals("10/03/2024 09:30", text(form, R.id.et_date_of_visit))
        form.type(R.id.et_ovary_lft, "follicle 35 mm")
        form.type(R.id.et_ovary_rt, "corpus luteum")
        // The spinner positions map to the texts the row shows: edema 3 to "2", uterus status 2 to
        // Fluid, cervical dilation 1 to Closed, lab test 1 to Cytology.
        form.findViewById<Spinner>(R.id.spinner_uterine_udema).setSelection(3)
        form.findViewById<Spinner>(R.id.spinner_uterus_status).setSelection(2)
        form.findViewById<Spinner>(R.id.spinner_cervical_dilation).setSelection(1)
        form.findViewById<Spinner>(R.id.spinner_lab_test).setSelection(1)
        form.click(R.id.et_date_of_next_visit)
        pickDateTime(2024, 3, 12, 10, 0)
        form.click(R.id.btn_save_new_visit)
        assertEquals(str(R.string.save_next_visit_to_calendar_message), message())
        // Kept because dialog() returns only the latest dialog, and this prompt is answered after
        // the row is checked.
        val calendarPrompt = dialog()

        var row = row(visits(cycle), 1)
        assertEquals("2024-03-10 09:30:00", text(row, R.id.tv_date_of_delivery))
        assertEquals(listOf("follicle 35 mm", "corpus luteum", "2", "Fluid", "Closed", "Cytology"),
            listOf(R.id.tv_ovary_left, R.id.tv_ovary_right, R.id.tv_uterine_edema, R.id.tv_uterus_status,
                R.id.tv_cervical_dilation, R.id.tv_lab_test).map { text(row, it) })
        // the calendar entry is offered after the form has closed
        yes(calendarPrompt)
        val event = shadowOf(cycle).nextStartedActivity
        assertEquals(Intent.ACTION_EDIT, event.action)
        // The calendar entry starts at the next visit's time, 12 March 2024 10:00, in
        // milliseconds.
        assertEquals(date(2024, 3, 12, 10, 0).time, event.getLongExtra("beginTime", 0))

        inArabic {
            row.click(R.id.tv_edit)
            form = cycle.await<NewEcVisitFragment>()
            assertEquals("follicle 35 mm", text(form, R.id.et_ovary_lft))
            form.type(R.id.et_ovary_lft, "ovulated")
            form.click(R.id.btn_save_new_visit)
        }
        cycle.await<NewEstrousCycleFragment>()
        waitUntil("edited visit") { text(row(visits(cycle), 1), R.id.tv_ovary_left) == "ovulated" }
        // Fields left unedited keep their values across the save.
        assertEquals("Fluid", text(row(visits(cycle), 1), R.id.tv_uterus_status))
        // a phone set to Arabic still sends the server its date in Latin digits
        assertEquals("2024-03-10 09:30:00", text(row(visits(cycle), 1), R.id.tv_date_of_delivery))

        row = row(visits(cycle), 1)
        row.click(R.id.tv_delete)
        assertEquals(str(R.string.delete_ev_visit_message), message())
        yes()
        // One item remains, the one at position 0, and the empty-visits notice shows.
        waitUntil("empty list") { visits(cycle).adapter!!.itemCount == 1 }
        assertEquals(View.VISIBLE, cycle.findViewById<View>(R.id.tv_empty_visit).visibility)
    }

    @Test
    fun visitOrCycleGoneMeanwhileIsReported() {
        val account = newAccount()
        val cycleId = seedCycle(account, seedMare(account))
        // The seeded visit's id is read from the response's document field.
        val visit = seedVisit(account, cycleId, "0")["document"].asString
        openMare(account)
        val cycle = openCycle()
        row(visits(cycle), 1).click(R.id.tv_edit)
        val form = cycle.await<NewEcVisitFragment>()
        // The visit is deleted on the server while its form is open, so the save ends in a toast
        // that names the missing visit.
        api("ec_visit/delete", account, json("id" to visit))
        form.click(R.id.btn_save_new_visit)
        waitUntil("refusal") { ShadowToast.getTextOfLatestToast() == "Ec visit $visit not found" }

        // a cycle that no longer loads: its buttons do nothing rather than crash
        val gone = Robolectric.buildActivity(NewEstrousActivity::class.java, Intent().putExtra("estrous_cycle", "gone").putExtra("can_read_only", false)).setup().get()
        // The cycle id gone loads nothing and a toast reports it; the clicks that follow must
        // leave the cycle fragment on top.
        waitUntil("load failed") { ShadowToast.getTextOfLatestToast()?.contains("No estrous cycle found") == true }
        gone.click(R.id.tv_new_visit)
        gone.click(R.id.btn_therapy)
        gone.await<NewEstrousCycleFragment>()
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a screen where the page above the list leaves room for a few rows
    fun everyVisitOfAListLongerThanTheScreenCanBeOpened() {
        val account = newAccount()
        val cycleId = seedCycle(account, seedMare(account))
        // Six visits fill positions 1 to 6, so position 6 is the last row, and row waits until the
        // list has bound it.
        repeat(6) { seedVisit(account, cycleId, "0") }
        openMare(account)
        val cycle = openCycle()
        row(visits(cycle), 6).click(R.id.tv_edit)
        cycle.await<NewEcVisitFragment>()
    }

    @Test
    fun markVisitInseminated() {
        val account = newAccount()
        val mare = seedMare(account)
        val cycleId = seedCycle(account, mare)
        seedVisit(account, cycleId, "0")
        openMare(account)
        var cycle = openCycle()
        // Without a stallion, ticking insemination shows a toast, and the cycle can still be
        // closed.
        row(visits(cycle), 1).findViewById<CheckBox>(R.id.cb_ai).performClick()
        toast(R.string.select_stallion)
        assertEquals(View.VISIBLE, cycle.findViewById<View>(R.id.btn_close_cycle).visibility)

        // The stallion is set on the server, and openCycle() reopens the same cycle from the
        // details so that it loads.
        api("estrous_cycle/update", account, json("id" to cycleId, "stallion" to seedStallion(account)))
        cycle = openCycle()
        row(visits(cycle), 1).findViewById<CheckBox>(R.id.cb_ai).performClick()
        assertEquals(str(R.string.insemination_confirmation_msg), message())
        yes()
        // Insemination needs confirmation, and the box reads checked once it is saved.
        waitUntil("inseminated") { row(visits(cycle), 1).findViewById<CheckBox>(R.id.cb_ai).isChecked }
        // an inseminated cycle can't be closed by hand
        assertEquals(View.GONE, cycle.findViewById<View>(R.id.btn_close_cycle).visibility)
    }

    @Test
    fun assignStallionAndSemenType() {
        val account = newAccount()
        seedStallion(account)
        val cycle = openCycle(account)
        cycle.click(R.id.btn_select_stallion)
        val list = cycle.await<SelectStallionListFragment>()
        row(list.findViewById(R.id.recycler_farm), 0).performClick()
        cycle.await<SelectStallionDetailsFragment>().click(R.id.btn_select_stallion)
        cycle.await<NewEstrousCycleFragment>()
        // The stallion's name is read inside the cycle's holder view, and the semen type shown is
        // the seeded natural type.
        waitUntil("stallion") { text(cycle.findViewById(R.id.fl_new_estrous_holder), R.id.tv_stallion_name) == "Thunder" }
        assertEquals(str(R.string.semen_type_natural), text(cycle.window.decorView, R.id.tv_semen_type))

        cycle.click(R.id.btn_select_type_of_seed)
        val seed = cycle.await<SelectTypeOfSeedFragment>()
        // The semen-type screen preselects the stallion's current type.
        assertEquals(R.id.rb_semen_natural, seed.findViewById<RadioGroup>(R.id.rg_semen_type).checkedRadioButtonId)
        seed.findViewById<RadioGroup>(R.id.rg_semen_type).check(R.id.rb_semen_frozen)
        seed.click(R.id.btn_save_semen_type)
        cycle.await<NewEstrousCycleFragment>()
        // Saving the type returns to the cycle screen and reports Stallion updated.
        waitUntil("semen type saved") { ShadowToast.getTextOfLatestToast() == "Stallion updated" }
        assertEquals(str(R.string.semen_type_frozen), text(cycle.window.decorView, R.id.tv_semen_type))

        // the semen-type answer doesn't close the screen when the stallion is picked again, nor does a doses save
        cycle.click(R.id.btn_select_stallion)
        row(cycle.await<SelectStallionListFragment>().findViewById(R.id.recycler_farm), 0).performClick()
        cycle.await<SelectStallionDetailsFragment>().click(R.id.btn_see_doses)
        val doses = cycle.await<StallionDosesFragment>()
        doses.click(R.id.btn_plus)
        // Reset so that the wait below sees the toast from the doses save, not the earlier toast
        // with the same text.
        ShadowToast.reset()
        doses.click(R.id.btn_save_semen)
        cycle.await<SelectStallionDetailsFragment>()
        waitUntil("doses saved") { ShadowToast.getTextOfLatestToast() == "Stallion updated" }
        // Both saves leave the cycle screen open.
        assertFalse(cycle.isFinishing)

        // both are stored: the reopened cycle shows them
        val reopened = openCycle()
        assertEquals("Thunder", text(reopened.window.decorView, R.id.tv_stallion_name))
        assertEquals(str(R.string.semen_type_frozen), text(reopened.window.decorView, R.id.tv_semen_type))
    }

    @Test
    fun writeCycleNote() {
        val cycle = openCycle(newAccount())
        cycle.click(R.id.btn_add_note)
        val note = cycle.findViewById<EditText>(R.id.et_note)
        note.setText("Mare was nervous")
        // The Enter key sends the note, with no save button pressed.
        note.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        waitUntil("note saved") { !loading(cycle) }
        // Reopening the cycle shows the stored note.
        assertEquals("Mare was nervous", text(openCycle().window.decorView, R.id.et_note))
    }

    @Test
    fun closeCycleByHand() {
        val cycle = openCycle(newAccount())
        cycle.click(R.id.btn_close_cycle)
        assertEquals(str(R.string.alert_message_close_es_cycle_confirm), message())
        yes()
        waitUntil("closed") { !loading(cycle) }
        // Closing finishes the screen with RESULT_OK.
        assertTrue(cycle.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(cycle).resultCode)

        // the details reload: the closed cycle is no longer reopened, a new one is offered
        shadowOf(details).receiveResult(cycleIntent, shadowOf(cycle).resultCode, null)
        val cycles = ViewModelProvider(details.supportFragmentManager.findFragmentByTag("DETAILS")!!)[EstrousCycleViewModel::class.java]
        // Once the reloaded list's first cycle has status close, the button asks for a new cycle
        // instead of reopening the closed one.
        waitUntil("reload") { cycles.estrousCycleListLive.value?.firstOrNull()?.status == "close" }
        details.click(R.id.btn_estral_cycle)
        assertEquals(str(R.string.new_estral_message), message())
    }
}
