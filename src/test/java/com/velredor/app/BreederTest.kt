/*
 * Drives the breeder screens over the local test server: the team-filtered list and its search,
 * adding, viewing with map, call and e-mail intents, editing, deleting, and one breeder's mares.
 * Data is created directly through record, then the app is signed in and driven through its views.
 * Screens opened for a result are built by next. Their result is handed back with receiveResult,
 * and only after that does the calling screen show the change.
 */
package com.velredor.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.velredor.app.data.model.Broodmare
import com.velredor.app.ui.breeder.BreederDetailsActivity
import com.velredor.app.ui.breeder.BreederListFragment
import com.velredor.app.ui.breeder.BreederMareActivity
import com.velredor.app.ui.breeder.addbreeder.AddBreederActivity
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class BreederTest : AppTest() {
    /**
     * Posts a record owned by the account and tagged with its team, plus the given fields, and
     * returns the reply's document as the new id. For example, record("breeder/add", a, "name" to
     * "X") sends owner, team_id and name; a teamless account sends team_id "0".
     */
    private fun record(path: String, account: Account, vararg fields: Pair<String, String>): String =
        api(path, account, JsonObject().apply {
            addProperty("owner", account.id); addProperty("team_id", account.teamId)
            fields.forEach { addProperty(it.first, it.second) }
        })["document"].asString

    private fun breederTab(main: MainActivity): BreederListFragment {
        main.click(R.id.tab_3)
        // single() fails unless exactly one breeder list fragment is attached.
        return main.supportFragmentManager.fragments.filterIsInstance<BreederListFragment>().single()
    }

    /**
     * Reads only rows that have a bound view holder; rows not laid out give null and are dropped.
     */
    private fun names(recycler: RecyclerView): List<String> = (0 until recycler.adapter!!.itemCount).mapNotNull {
        recycler.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.tv_horse_name)?.text?.toString()
    }

    private fun BreederListFragment.names() = names(requireView().findViewById(R.id.recycler_farm))

    private fun <T : Activity> Activity.next(type: Class<T>): Pair<Intent, T> {
        // Only launches made for a result are in this queue; the intent is returned with the
        // screen so its result can be answered later.
        val started = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(type.name, started.component!!.className)
        return started to Robolectric.buildActivity(type, started).setup().get()
    }

    /** Breeders tab -> the named row -> BreederDetailsActivity. */
    private fun openDetails(main: MainActivity, name: String): Pair<Intent, BreederDetailsActivity> {
        val list = breederTab(main)
        waitUntil("breeder row") { name in list.names() }
        val recycler = list.requireView().findViewById<RecyclerView>(R.id.recycler_farm)
        // The index in names() serves as the adapter position, which holds while every earlier row
        // is laid out.
        recycler.findViewHolderForAdapterPosition(list.names().indexOf(name))!!.itemView.performClick()
        return main.next(BreederDetailsActivity::class.java)
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun listBreedersOfTeamAndSearchByName() {
        val account = newAccount()
        val mate = newAccount(withTeam = false)
        // The mate joins the account's team, and its local teamId follows, so that record tags its
        // breeder with that team.
        api("team/join", mate, JsonObject().apply { addProperty("id", mate.id); addProperty("team_id", account.teamId) })
        mate.teamId = account.teamId
        record("breeder/add", account, "name" to "Hofgut Arden")
        record("breeder/add", mate, "name" to "Stall Birkenau")
        // A third account with its own team, whose breeder must not appear.
        record("breeder/add", newAccount(), "name" to "Elsewhere Farm")

        val list = breederTab(signIn(account))
        // Sorted, since the test does not fix the list order.
        waitUntil("team's breeders") { list.names().sorted() == listOf("Hofgut Arden", "Stall Birkenau") }
        // Upper-case "BIRK" must match "Stall Birkenau", so the search ignores case.
        list.requireView().type(R.id.et_breeder_search, "BIRK")
        waitUntil("search") { list.names() == listOf("Stall Birkenau") }
    }

    @Test
    fun teamlessUserSeesOnlyOwnBreeders() {
        // Both accounts have team id "0"; the list must still show only the signed-in user's own
        // breeder.
        record("breeder/add", newAccount(withTeam = false), "name" to "Someone Else's")
        val account = newAccount(withTeam = false)
        record("breeder/add", account, "name" to "Own Stable")
        val list = breederTab(signIn(account))
        waitUntil("own breeders") { list.names() == listOf("Own Stable") }
    }

    @Test
    fun addBreederNeedsNameAndShowsInList() {
        val main = signIn()
        val list = breederTab(main)
        list.requireView().click(R.id.btn_add_breeder)
        val (intent, form) = main.next(AddBreederActivity::class.java)
        form.click(R.id.btn_save_breeder)
        // Saving with no name is refused on the form, checked without waiting.
        assertEquals(form.getString(R.string.empty_field), form.findViewById<EditText>(R.id.et_breeder_name).error)

        form.type(R.id.et_breeder_name, "Gestüt Lindenhof")
        form.type(R.id.et_phone, "0611 22")
        form.click(R.id.btn_save_breeder)
        waitUntil("saved") { form.isFinishing }
        // Hands the form's result to MainActivity, after which the list must show the new breeder.
        shadowOf(main).receiveResult(intent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        waitUntil("list shows it") { list.names() == listOf("Gestüt Lindenhof") }
    }

    @Test
    fun viewBreederWithMapCallAndEmail() {
        val account = newAccount()
        record("breeder/add", account, "name" to "Hofgut Arden", "address" to "Lindenweg 4", "postal_code" to "L-1234",
            "city" to "Mersch", "phone" to "+352 111", "email" to "office@arden.example",
            "contact_name" to "Jo Arden", "contact_phone" to "+352 222", "contact_email" to "jo@arden.example")
        val (_, details) = openDetails(signIn(account), "Hofgut Arden")
        waitUntil("details") { details.text(R.id.tv_name) == "Hofgut Arden" }
        // The address line joins address and city, as in "Lindenweg 4, Mersch"; the postal code
        // sits in tv_code, and the map query joins all three.
        assertEquals("Lindenweg 4, Mersch", details.text(R.id.tv_address))
        assertEquals("Jo Arden", details.text(R.id.tv_contact_person))
        assertEquals("L-1234", details.text(R.id.tv_code))

        details.click(R.id.iv_map)
        val map = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, map.action)
        assertEquals("Lindenweg 4, L-1234, Mersch", map.data!!.getQueryParameter("query"))
        details.click(R.id.iv_call2)
        // iv_call2 dials the contact phone "+352 222", not the breeder's "+352 111".
        assertEquals(Uri.parse("tel:+352 222"), shadowOf(details).nextStartedActivity.data)

        val mail = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } }
        // Registered on the application's package manager, so the e-mail intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .addResolveInfoForIntent(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail)
        details.click(R.id.iv_email)
        val email = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The mail goes to the breeder's address, not the contact's.
        assertEquals("office@arden.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
    }

    @Test
    fun editBreederUpdatesDetailsAndList() {
        val account = newAccount()
        record("breeder/add", account, "name" to "Hofgut Arden", "city" to "Mersch")
        val main = signIn(account)
        val (detailsIntent, details) = openDetails(main, "Hofgut Arden")
        waitUntil("details") { details.text(R.id.tv_name) == "Hofgut Arden" }
        details.click(R.id.btn_edit_mare)
        val (formIntent, form) = details.next(AddBreederActivity::class.java)
        // The form fills in after it opens, so the city is awaited before editing.
        waitUntil("form filled") { form.text(R.id.et_city) == "Mersch" }
        form.type(R.id.et_breeder_name, "Hofgut Arden-Süd")
        form.click(R.id.btn_save_breeder)
        waitUntil("saved") { form.isFinishing }
        // The form's result goes back to the details screen, which must then show the new name
        // while keeping the city.
        shadowOf(details).receiveResult(formIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)
        waitUntil("details changed") { details.text(R.id.tv_name) == "Hofgut Arden-Süd" }
        assertEquals("Mersch", details.text(R.id.tv_address))

        // The details screen's result in turn reaches MainActivity, whose list must show the
        // renamed breeder.
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        waitUntil("list changed") { breederTab(main).names() == listOf("Hofgut Arden-Süd") }
    }

    @Test
    fun deleteBreederAfterConfirming() {
        val account = newAccount()
        record("breeder/add", account, "name" to "Hofgut Arden")
        record("breeder/add", account, "name" to "Stall Birkenau")
        val main = signIn(account)
        val (intent, details) = openDetails(main, "Hofgut Arden")
        waitUntil("details") { details.text(R.id.tv_name) == "Hofgut Arden" }
        details.click(R.id.btn_delete_breeder)
        // Deletion needs the dialog's confirmation; the details screen then finishes.
        pressPositive()
        waitUntil("deleted") { details.isFinishing }
        // Of the two breeders, only the one not deleted remains.
        shadowOf(main).receiveResult(intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        waitUntil("list without it") { breederTab(main).names() == listOf("Stall Birkenau") }
    }

    @Test
    fun breedersMaresAreSearchableAndOpenDetails() {
        val account = newAccount()
        val breeder = record("breeder/add", account, "name" to "Hofgut Arden")
        record("broodmare/add", account, "name" to "Donna", "breeder" to breeder)
        record("broodmare/add", account, "name" to "Bella", "breeder" to breeder)
        // A mare with breeder "0" must not be among this breeder's mares.
        record("broodmare/add", account, "name" to "Stranger", "breeder" to "0")
        val (_, details) = openDetails(signIn(account), "Hofgut Arden")
        waitUntil("details") { details.text(R.id.tv_name) == "Hofgut Arden" }
        details.click(R.id.btn_owned_mares)
        // BreederMareActivity is started without a result, so it is taken from
        // nextStartedActivity.
        val mares = Robolectric.buildActivity(BreederMareActivity::class.java, shadowOf(details).nextStartedActivity).setup().get()
        val recycler = mares.findViewById<RecyclerView>(R.id.recycler_female_horse)
        waitUntil("breeder's mares") { names(recycler).sorted() == listOf("Bella", "Donna") }
        mares.type(R.id.et_broodmare_search, "don")
        // Lower-case "don" must match only "Donna".
        waitUntil("search") { names(recycler) == listOf("Donna") }

        recycler.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val started = shadowOf(mares).nextStartedActivity
        // A row click passes the mare as a Broodmare parcelable under "broodmare".
        assertEquals("Donna", started.getParcelableExtra<Broodmare>("broodmare")!!.name)
        val mare = Robolectric.buildActivity(BroodMareDetailsActivity::class.java, started).setup().get()
        assertEquals("Donna", mare.text(R.id.tv_horse_name))
    }
}
