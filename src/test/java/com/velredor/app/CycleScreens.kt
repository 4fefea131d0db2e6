/*
 * Shared steps for the cycle tests: server requests that seed a mare, a stallion, a cycle and its
 * visits, the walk from sign-in to the mare's details and on to her cycle screen, and helpers for
 * views, dialogs, toasts and pickers. openMare must run before openCycle() and before str, since
 * both read details, a lateinit field that it sets. openCycle() then keeps the intent it took in
 * cycleIntent and the controller in cycleController, for later extras and recreate. The dialog
 * helpers act on the latest alert dialog that Robolectric recorded, so a test must read a dialog
 * before another one opens.
 */
package com.velredor.app

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.google.gson.JsonObject
import com.velredor.app.ui.broodmare.BroodMareListFragment
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousActivity
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousCycleFragment
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import java.util.Calendar
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * The way to a mare's estrous cycle as a user goes (mares tab, her row, her cycle button), the
 * stand-in calls that seed what a job starts from, and the dialogs these screens show.
 */
abstract class CycleScreens : AppTest() {
    /**
     * Set by openMare, and str reads strings through it, so calling str before any openMare throws
     * Kotlin's lateinit error.
     */
    protected lateinit var details: BroodMareDetailsActivity
    /**
     * The intent that opened the cycle screen; its estrous_cycle extra is the cycle id, and tests
     * hand it back to details along with the cycle's result.
     */
    protected var cycleIntent: Intent? = null
    /**
     * Kept so a test can recreate the cycle screen, as turning the screen would.
     */
    protected lateinit var cycleController: ActivityController<NewEstrousActivity>

    /**
     * Every value goes in as a string, so doses, flags and ids are all sent as text.
     */
    protected fun json(vararg fields: Pair<String, String>) = JsonObject().apply { fields.forEach { addProperty(it.first, it.second) } }

    /**
     * Returns the new mare's id from the response's document field.
     */
    protected fun seedMare(account: Account) =
        api("broodmare/add", account, json("name" to "Bella", "owner" to account.id, "team_id" to account.teamId))["document"].asString

    /**
     * The stallion is named Thunder, the name later checks look for, with natural semen and 4
     * doses.
     */
    protected fun seedStallion(account: Account) = api("stallion/add", account, json("name" to "Thunder", "owner" to account.id,
        "team_id" to account.teamId, "semen_type" to "semen_type_natural", "available_semen_doses" to "4"))["document"].asString

    /**
     * The stallion is set by a second update request only when one is given; otherwise the cycle
     * has none.
     */
    protected fun seedCycle(account: Account, mare: String, stallion: String? = null): String {
        val id = api("estrous_cycle/add", account, json("broodmare" to mare))["document"].asString
        stallion?.let { api("estrous_cycle/update", account, json("id" to id, "stallion" to it)) }
        return id
    }

    /**
     * Every seeded visit has the date 10 March 2024 09:30 and status 0, with insemination as "1"
     * or "0"; the whole response is returned, so callers read the id from document.
     */
    protected fun seedVisit(account: Account, cycle: String, insemination: String) = api("ec_visit/add", account,
        json("estrous_cycle" to cycle, "date" to "2024-03-10 09:30:00", "insemination" to insemination, "status" to "0"))

    /** Signs in, opens the mare from the mares tab and waits until her cycles have loaded. */
    protected fun openMare(account: Account) {
        val main = signIn(account)
        // Mare rows start at position 0, unlike the cycle's visit list, and the first one is
        // opened.
        val list = main.supportFragmentManager.fragments.first { it is BroodMareListFragment }
        row(list.requireView().findViewById(R.id.recycler_female_horse), 0).performClick()
        // The details screen is built from the intent that the main screen started on the row
        // click.
        details = Robolectric.buildActivity(BroodMareDetailsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val prVM = ViewModelProvider(details.supportFragmentManager.findFragmentByTag("DETAILS")!!)[PregnancyCycleViewModel::class.java]
        // Waiting for the pregnancy cycle list lets the details finish loading before the cycle
        // button is pressed.
        waitUntil("mare's cycles") { prVM.pregnancyCycleList.value != null }
    }

    /** Presses the mare's cycle button (confirming a new cycle when none is open) and opens the cycle screen. */
    protected fun openCycle(): NewEstrousActivity {
        // Cleared first so that a dialog left from an earlier step isn't taken for the new-cycle
        // prompt.
        ShadowAlertDialog.reset()
        details.click(R.id.btn_estral_cycle)
        // When the button asks to start a new cycle, the prompt is confirmed; reopening an open
        // cycle shows no dialog and confirms nothing.
        ShadowAlertDialog.getLatestAlertDialog()?.let { yes(it) }
        waitUntil("cycle screen") { shadowOf(details).peekNextStartedActivity() != null }
        // nextStartedActivity takes the intent off the queue, so a later openCycle waits for a
        // fresh one.
        cycleIntent = shadowOf(details).nextStartedActivity
        cycleController = Robolectric.buildActivity(NewEstrousActivity::class.java, cycleIntent).setup()
        val activity = cycleController.get()
        val cycle = activity.await<NewEstrousCycleFragment>()
        // The cycle is ready once its diagnosis button is enabled and no request of its own is
        // running.
        waitUntil("cycle") { cycle.findViewById<View>(R.id.btn_pregnancy_diagnosis).isEnabled && !loading(activity) }
        return activity
    }

    /**
     * The default mare argument seeds a new mare on each call that passes none.
     */
    protected fun openCycle(account: Account, mare: String = seedMare(account), stallion: String? = null): NewEstrousActivity {
        seedCycle(account, mare, stallion)
        openMare(account)
        return openCycle()
    }

    /** Whether the cycle screen shows its progress (a request of its own is running). */
    protected fun loading(activity: NewEstrousActivity) = activity.findViewById<View>(R.id.rl_progress).visibility == View.VISIBLE

    /** The view of the screen on top once it is a [F]. */
    protected inline fun <reified F : Fragment> NewEstrousActivity.await(): View {
        // The last fragment must have type F and a view, and its root view is returned so the test
        // can find the screen's fields.
        waitUntil(F::class.java.simpleName) { supportFragmentManager.fragments.lastOrNull().let { it is F && it.view != null } }
        return supportFragmentManager.fragments.last().requireView()
    }

    protected fun row(recycler: RecyclerView, position: Int): View {
        // Waits until the adapter has the position and the RecyclerView has bound a holder for it,
        // so the lookup after the wait finds the row.
        waitUntil("row $position") { recycler.adapter!!.itemCount > position && recycler.findViewHolderForAdapterPosition(position) != null }
        return recycler.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Visit rows start at position 1 in these tests.
     */
    protected fun visits(activity: NewEstrousActivity) = activity.findViewById<RecyclerView>(R.id.recycler_past_closed_cycle)

    protected fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

    protected fun message() = shadowOf(dialog()).message.toString()

    protected fun yes(dialog: AlertDialog = dialog()) {
        pressPositive(dialog)
        // Waiting until the dialog closes lets its button's action run before the next step.
        waitUntil { !dialog.isShowing }
    }

    protected fun toast(id: Int) {
        waitUntil("toast") { ShadowToast.getTextOfLatestToast() == str(id) }
        // Resetting afterwards keeps a later toast check from matching this toast.
        ShadowToast.reset()
    }

    protected fun str(id: Int) = details.getString(id)

    protected fun error(view: View, id: Int) = view.findViewById<EditText>(id).error?.toString()

    protected fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Calendar months start at 0, hence m - 1, and seconds and milliseconds are zeroed, so
     * date(2024, 3, 12, 10, 0).time is the exact millisecond value for 12 March 2024 10:00 local
     * time.
     */
    protected fun date(y: Int, m: Int, d: Int, h: Int = 9, min: Int = 30) = Calendar.getInstance().apply { set(y, m - 1, d, h, min, 0); set(Calendar.MILLISECOND, 0) }.time

    /** Picks a date and time in the date-time picker's dialog. */
    protected fun pickDateTime(y: Int, m: Int, d: Int, h: Int, min: Int) {
        (shadowOf(dialog()).view as SingleDateAndTimePicker).setDate(date(y, m, d, h, min))
        // The picked date takes effect when the dialog's positive button is pressed.
        yes()
    }

    /**
     * DatePickerDialog months start at 0, so pickDate(2024, 4, 2) sets 2 April.
     */
    protected fun pickDate(y: Int, m: Int, d: Int) {
        (dialog() as DatePickerDialog).updateDate(y, m - 1, d)
        yes()
    }

    /** Runs the steps on a phone set to Arabic, whose digits are not Latin ones. */
    protected fun inArabic(steps: () -> Unit) {
        val locale = Locale.getDefault()
        Locale.setDefault(Locale("ar", "EG"))
        // The previous locale is restored in finally, even when a step fails.
        try { steps() } finally { Locale.setDefault(locale) }
    }

    protected fun typeInDialog(text: String) {
        // Types into the input field of the latest dialog, then confirms it.
        dialog().findViewById<EditText>(R.id.input).setText(text)
        yes()
    }
}
