/*
 * Robolectric tests for the mares screens: listing and searching a team's mares, the add and edit
 * form with its breeder, reproductive state and photo pickers, the details screen, deleting, and
 * the subscription gate. Each test seeds data with record, signs in and drives the activities by
 * hand. next builds the activity that the previous screen started for a result. save finishes a
 * screen and hands its result back to the caller with receiveResult, since separately built
 * activities do not get each other's results. Rows are found by the horse-name text of laid-out
 * view holders, so the tests poll until the list has bound them.
 */
package com.velredor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.velredor.app.adapter.MareRecyclerAdapter
import com.velredor.app.data.model.Broodmare
import com.velredor.app.ui.addmare.AddBroodMareActivity
import com.velredor.app.ui.breeder.BreederDetailsActivity
import com.velredor.app.ui.breeder.BreederListFragment
import com.velredor.app.ui.breeder.addbreeder.AddBreederActivity
import com.velredor.app.ui.broodmare.BroodMareListFragment
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.ui.broodmare.reproductive.MareReproductiveStateActivity
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.ui.settings.SubscribeActivity
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class MareTest : AppTest() {
    /**
     * Sends a new record under the given path, with owner and team_id taken from the account and
     * then the extra fields. It returns the "document" value of the reply, which the tests use as
     * the new record's id.
     */
    private fun record(path: String, account: Account, vararg fields: Pair<String, String>): String =
        api(path, account, JsonObject().apply {
            addProperty("owner", account.id); addProperty("team_id", account.teamId)
            fields.forEach { addProperty(it.first, it.second) }
        })["document"].asString

    /**
     * Reads the name of each row that has a bound view holder. mapNotNull drops positions with no
     * holder, so rows not laid out yet are left out of the list instead of failing.
     */
    private fun names(recycler: RecyclerView): List<String> = (0 until recycler.adapter!!.itemCount).mapNotNull {
        recycler.findViewHolderForAdapterPosition(it)?.itemView?.findViewById<TextView>(R.id.tv_horse_name)?.text?.toString()
    }

    /**
     * single() throws unless exactly one BroodMareListFragment is attached, so the mares tab must
     * be the one on screen.
     */
    private fun mareList(main: MainActivity) =
        main.supportFragmentManager.fragments.filterIsInstance<BroodMareListFragment>().single().requireView()
            .findViewById<RecyclerView>(R.id.recycler_female_horse)

    /**
     * Takes the activity this one started for a result, checks its class and builds it from the
     * same intent with setup (create, start, resume). The intent is returned as well, because
     * receiveResult needs it to hand the new screen's result back.
     */
    private fun <T : Activity> Activity.next(type: Class<T>): Pair<Intent, T> {
        val started = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(type.name, started.component!!.className)
        return started to Robolectric.buildActivity(type, started).setup().get()
    }

    /**
     * Waits until the row is bound, then clicks the holder at that row's index in names.
     */
    private fun RecyclerView.open(name: String) {
        waitUntil("row $name") { name in names(this) }
        findViewHolderForAdapterPosition(names(this).indexOf(name))!!.itemView.performClick()
    }

    /** Mares tab -> the named row -> BroodMareDetailsActivity. */
    private fun openMare(main: MainActivity, name: String): Pair<Intent, BroodMareDetailsActivity> {
        mareList(main).open(name)
        return main.next(BroodMareDetailsActivity::class.java)
    }

    /** Mares tab -> + -> the mare form. */
    private fun openForm(main: MainActivity): Pair<Intent, AddBroodMareActivity> {
        main.supportFragmentManager.fragments.filterIsInstance<BroodMareListFragment>().single().requireView()
            .click(R.id.btn_add_broodmare)
        return main.next(AddBroodMareActivity::class.java)
    }

    /** The view of the fragment shown under this tag, once the transaction has run. */
    private fun FragmentActivity.top(tag: String): View {
        var fragment: Fragment? = null
        // The lambda keeps the last fragment it looked up, so the view returned belongs to the
        // fragment that ended the wait.
        waitUntil(tag) { fragment = supportFragmentManager.findFragmentByTag(tag); fragment?.view != null }
        return fragment!!.requireView()
    }

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /**
     * Clicks the save button and waits until the screen finishes. It then passes that screen's
     * result code and data to the caller for the given request intent, as the caller would get
     * them on return.
     */
    private fun Activity.save(caller: Activity, intent: Intent, button: Int) {
        click(button)
        waitUntil("saved") { isFinishing }
        shadowOf(caller).receiveResult(intent, shadowOf(this).resultCode, shadowOf(this).resultIntent)
    }

    /**
     * A blank JPEG of the given size, written with javax.imageio; the photo tests only depend on
     * its dimensions.
     */
    private fun jpeg(width: Int, height: Int): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()

    @Test
    fun listMaresOfTeamAndSearchByName() {
        val account = newAccount()
        val mate = newAccount(withTeam = false)
        api("team/join", mate, JsonObject().apply { addProperty("id", mate.id); addProperty("team_id", account.teamId) })
        // The local Account is updated as well, so record sends the joined team's id with Bella.
        mate.teamId = account.teamId
        // Donna comes from the account, Bella from a second account that joined its team, and
        // Stranger from an unrelated account. Only the first two must be listed; the names are
        // sorted because their order is not checked.
        record("broodmare/add", account, "name" to "Donna")
        record("broodmare/add", mate, "name" to "Bella")
        record("broodmare/add", newAccount(), "name" to "Stranger")
        val main = signIn(account)
        waitUntil("team's mares") { names(mareList(main)).sorted() == listOf("Bella", "Donna") }
        // The query "ELL" in capitals must still find Bella and not Donna, so the search has to
        // ignore case.
        main.type(R.id.et_broodmare_search, "ELL")
        waitUntil("search") { names(mareList(main)) == listOf("Bella") }
    }

    @Test
    fun addMareNeedsNameAndSavesFields() {
        val main = signIn()
        val (intent, form) = openForm(main)
        // Saving with an empty name must keep the form open and put the empty_field error on the
        // name field.
        form.click(R.id.btn_save_broodmare)
        assertEquals(form.getString(R.string.empty_field), form.findViewById<EditText>(R.id.et_first_name).error)

        form.type(R.id.et_first_name, "Donna")
        form.click(R.id.et_date_of_brith)
        // The birth field opens an alert with a single number picker. Setting it to 2015 and
        // confirming writes only the year into the field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<NumberPicker>(R.id.datePicker).value = 2015
        pressPositive()
        assertEquals("2015", form.findViewById<EditText>(R.id.et_date_of_brith).text.toString())
        form.type(R.id.et_race, "Haflinger")
        form.type(R.id.et_mantle, "Chestnut")
        form.type(R.id.et_document_no, "DE 123")
        form.type(R.id.et_no_of_pregnancies, "2")
        form.type(R.id.et_body_condition_score, "5")
        // The result goes back to main, so the new mare can then be opened from its list.
        form.save(main, intent, R.id.btn_save_broodmare)

        val (_, details) = openMare(main, "Donna")
        // The mantle typed into et_mantle is shown in tv_cloak on the details.
        assertEquals(listOf("2015", "Haflinger", "Chestnut", "DE 123", "2", "5"),
            listOf(R.id.tv_birth, R.id.tv_race, R.id.tv_cloak, R.id.tv_document_no, R.id.tv_number_of_pregnancies,
                R.id.tv_body_condition_score).map { text(details.window.decorView, it) })
    }

    @Test
    fun pickBreederFromList() {
        val account = newAccount()
        // Only the first breeder's id is kept, so the test can later check that the saved mare
        // points at it. The second breeder only gives the list more than one row.
        val breeder = record("breeder/add", account, "name" to "Hofgut Arden", "city" to "Mersch")
        record("breeder/add", account, "name" to "Stall Birkenau")
        val main = signIn(account)
        val (intent, form) = openForm(main)
        form.type(R.id.et_first_name, "Donna")
        form.click(R.id.btn_breeder)
        // The breeder button shows a fragment tagged param1_breeder_selection. Picking a row
        // brings up the select_breeder fragment showing that breeder.
        val list = form.top("param1_breeder_selection").findViewById<RecyclerView>(R.id.recycler_farm)
        list.open("Hofgut Arden")
        val chosen = form.top("select_breeder")
        assertEquals("Hofgut Arden", text(chosen, R.id.tv_name))
        chosen.click(R.id.btn_insert_breeder)
        // After the breeder is inserted, the form's fragment manager is back to a single fragment
        // and the chosen name is shown on the form.
        waitUntil("back on the form") { form.supportFragmentManager.fragments.size == 1 }
        assertEquals("Hofgut Arden", form.findViewById<TextView>(R.id.tv_selected_breeder).text.toString())
        form.save(main, intent, R.id.btn_save_broodmare)

        val (_, details) = openMare(main, "Donna")
        details.click(R.id.btn_breeder)
        // The details' breeder button starts a screen that carries the breeder's id as breeder_id.
        // That id must equal the one returned when the breeder was created.
        assertEquals(breeder, shadowOf(details).nextStartedActivity.getStringExtra("breeder_id"))
    }

    @Test
    fun emptyBreederListOffersToAddOne() {
        // The controller is kept so the main screen's lifecycle can be driven. Main is paused and
        // stopped while the form is in front, and restarted and resumed before its breeders tab is
        // read.
        val main = signInController(newAccount())
        val (_, form) = openForm(main.get())
        main.pause().stop()
        form.click(R.id.btn_breeder)
        val list = form.top("param1_breeder_selection").findViewById<RecyclerView>(R.id.recycler_farm)
        // With no breeders stored, opening the selection must show an alert offering to add one.
        waitUntil("offer") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals(form.getString(R.string.alert_message_confirm_insert_breeder),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        pressPositive()
        // Confirming starts AddBreederActivity for a result from the form. Saving it hands the
        // result back to the form, and the new breeder must then show up in the selection list
        // that is still open.
        val (intent, add) = form.next(AddBreederActivity::class.java)
        add.type(R.id.et_breeder_name, "Hofgut Arden")
        add.save(form, intent, R.id.btn_save_breeder)
        list.open("Hofgut Arden")

        main.restart().resume()
        // tab_3 shows the breeders tab, where the breeder added from the form must be the only
        // entry.
        main.get().click(R.id.tab_3)
        val breeders = main.get().supportFragmentManager.fragments.filterIsInstance<BreederListFragment>().single()
        waitUntil("breeders tab shows it") { names(breeders.requireView().findViewById(R.id.recycler_farm)) == listOf("Hofgut Arden") }
    }

    @Test
    fun setReproductiveStateInFormAndLater() {
        val main = signIn()
        val (intent, form) = openForm(main)
        form.type(R.id.et_first_name, "Donna")
        form.click(R.id.btn_reproductive_state)
        // The state fragment opened from the form is tagged param1_seed_selection. The same
        // variable later holds the one opened from the details, tagged repro_state.
        var state = form.top("param1_seed_selection")
        state.click(R.id.rb_not_pregnant)
        state.click(R.id.rb_infertility_type_1)
        // not pregnant chosen again after another state asks for its kind again
        state.click(R.id.rb_new)
        state.click(R.id.rb_not_pregnant)
        assertFalse(state.findViewById<RadioButton>(R.id.rb_infertility_type_1).isChecked)
        state.click(R.id.rb_infertility_type_2)
        state.click(R.id.btn_save_reproductive_state)
        waitUntil("back on the form") { form.supportFragmentManager.fragments.size == 1 }
        form.save(main, intent, R.id.btn_save_broodmare)

        val (detailsIntent, details) = openMare(main, "Donna")
        details.click(R.id.btn_reproductive_stage)
        val (stateIntent, states) = details.next(MareReproductiveStateActivity::class.java)
        // The state saved from the form appears as "Type 2" on the HOME fragment of the
        // reproductive state screen. The editor opens with that choice checked.
        assertEquals("Type 2", text(states.top("HOME"), R.id.tv_reproductive_state))
        states.click(R.id.btn_edit_reproductive_state)
        state = states.top("repro_state")
        assertTrue(state.findViewById<RadioButton>(R.id.rb_infertility_type_2).isChecked)
        state.click(R.id.rb_delivery_date)
        state.click(R.id.tv_date_of_delivery)
        // DatePickerDialog counts months from 0, so updateDate(2024, 2, 5) is 5 March 2024, shown
        // day first as 05/03/2024.
        pressPositive((ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2024, 2, 5) })
        state.click(R.id.btn_save_reproductive_state)
        waitUntil("saved") { text(states.top("HOME"), R.id.tv_reproductive_state) == "Delivery date 05/03/2024" }
        // Results are passed back by hand in order: first from the state screen to the details,
        // then, after the back button, from the details to main.
        shadowOf(details).receiveResult(stateIntent, shadowOf(states).resultCode, shadowOf(states).resultIntent)

        details.click(R.id.iv_back)
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        val adapter = mareList(main).adapter as MareRecyclerAdapter
        // The stored mare keeps the state under a different label from the screen:
        // child_birth_date with the same 05/03/2024 date. getItem(0) is Donna because she is the
        // only mare.
        waitUntil("stored") { adapter.getItem(0).reproductive_status == "child_birth_date 05/03/2024" }
    }

    /** Photo -> take photo with the CAMERA permission granted; returns the started capture intent. */
    private fun takePhoto(form: Activity): Intent {
        val app = RuntimeEnvironment.getApplication()
        // The permission is granted and a fake camera activity is registered for
        // ACTION_IMAGE_CAPTURE, so the capture intent has an activity to resolve to.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val camera = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera)
        form.click(R.id.iv_horse)
        // The positive button of the source dialog chooses the camera; the negative one, used in
        // the gallery test, chooses the gallery.
        pressPositive()
        var capture: Intent? = null
        // peek leaves the intent queued and lets the caller pass it to receiveResult. The loop
        // waits until the started intent is the capture one.
        waitUntil("camera") { capture = shadowOf(form).peekNextStartedActivity(); capture?.action == MediaStore.ACTION_IMAGE_CAPTURE }
        return capture!!
    }

    private fun savedPhoto(main: MainActivity, name: String): String? {
        mareList(main).open(name)
        // Opening the row starts the details for a result, with the mare as a Broodmare in the
        // broodmare extra. Its photo is the stored URL, or null.
        return shadowOf(main).nextStartedActivityForResult.intent.getParcelableExtra<Broodmare>("broodmare")!!.photo
    }

    @Test
    fun photoFromCameraIsUploaded() {
        val main = signIn()
        val (intent, form) = openForm(main)
        form.type(R.id.et_first_name, "Donna")
        val capture = takePhoto(form)
        // the camera writes into the FileProvider file it was given
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.velredor2026.app.android.fileprovider", output.authority)
        // The bytes must be in place before RESULT_OK is delivered, because the form then loads
        // the photo and shows it as a BitmapDrawable.
        File(form.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(jpeg(960, 600))
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null)
        assertTrue(form.findViewById<ImageView>(R.id.iv_horse).drawable is BitmapDrawable)
        form.save(main, intent, R.id.btn_save_broodmare)
        val photo = savedPhoto(main, "Donna")!!
        // A saved photo must be a URL under web_url plus images/, showing that it was uploaded.
        // The URL itself serves as the failure message.
        assertTrue(photo, photo.startsWith(MyApplication.context.getString(R.string.web_url) + "images/"))
    }

    @Test
    fun cancelledCameraLeavesNoPhoto() {
        val main = signIn()
        val (intent, form) = openForm(main)
        form.type(R.id.et_first_name, "Donna")
        // With the capture cancelled, the saved mare's photo must be null.
        shadowOf(form).receiveResult(takePhoto(form), Activity.RESULT_CANCELED, null)
        form.save(main, intent, R.id.btn_save_broodmare)
        assertEquals(null, savedPhoto(main, "Donna"))
    }

    @Test
    fun galleryPhotoIsScaledAndTurnedUpright() {
        val app = RuntimeEnvironment.getApplication()
        // A 960 by 600 JPEG whose EXIF orientation asks for a 90-degree turn is served through a
        // fake media content URI.
        val file = File(app.cacheDir, "side.jpg").apply { writeBytes(jpeg(960, 600)) }
        ExifInterface(file).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val picked = Uri.parse("content://media/external/images/media/7")
        shadowOf(app.contentResolver).registerInputStreamSupplier(picked) { file.inputStream() }
        val (_, form) = openForm(signIn())
        form.click(R.id.iv_horse)
        // The negative button picks from the gallery. Idling the main looper lets the form start
        // the pick intent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(form).peekNextStartedActivity()
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        val bitmap = (form.findViewById<ImageView>(R.id.iv_horse).drawable as BitmapDrawable).bitmap
        // downscaled to the 480 x 300 preview size, then turned upright
        assertEquals(listOf(300, 480), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun viewMareDetailsAndHerBreeder() {
        val account = newAccount()
        val breeder = record("breeder/add", account, "name" to "Hofgut Arden")
        record("broodmare/add", account, "name" to "Donna", "race" to "Haflinger", "breeder" to breeder)
        // A breeder of "0" leaves Bella without one, so her breeder button must show the
        // select_breeder toast.
        record("broodmare/add", account, "name" to "Bella", "breeder" to "0")
        val main = signIn(account)
        val (_, bella) = openMare(main, "Bella")
        bella.click(R.id.btn_breeder)
        assertEquals(bella.getString(R.string.select_breeder), ShadowToast.getTextOfLatestToast())

        val (_, donna) = openMare(main, "Donna")
        assertEquals("Haflinger", text(donna.window.decorView, R.id.tv_race))
        donna.click(R.id.btn_breeder)
        // Donna's breeder button opens BreederDetailsActivity, built here from the intent it
        // started. It must load the breeder and, when reached from a mare, hide the delete button.
        val view = Robolectric.buildActivity(BreederDetailsActivity::class.java, shadowOf(donna).nextStartedActivity).setup().get()
        waitUntil("breeder") { view.findViewById<TextView>(R.id.tv_name).text.toString() == "Hofgut Arden" }
        assertEquals(View.GONE, view.findViewById<View>(R.id.btn_delete_breeder).visibility)
    }

    @Test
    fun editMareKeepsHerBreeder() {
        val account = newAccount()
        val breeder = record("breeder/add", account, "name" to "Hofgut Arden")
        record("broodmare/add", account, "name" to "Donna", "race" to "Haflinger", "breeder" to breeder)
        val main = signIn(account)
        val (_, details) = openMare(main, "Donna")
        // Waiting for the edit button to be enabled keeps the test from clicking before the
        // details have loaded.
        waitUntil("loaded") { details.findViewById<View>(R.id.btn_edit_mare).isEnabled }
        details.click(R.id.btn_edit_mare)
        // The form is started for a result from the details, so its result goes back to them, and
        // they must then show the new race.
        val (intent, form) = details.next(AddBroodMareActivity::class.java)
        waitUntil("form filled") { form.findViewById<EditText>(R.id.et_race).text.toString() == "Haflinger" }
        form.type(R.id.et_race, "Noriker")
        form.save(details, intent, R.id.btn_save_broodmare)
        waitUntil("details changed") { text(details.window.decorView, R.id.tv_race) == "Noriker" }
        details.click(R.id.btn_breeder)
        // Editing the race must keep the breeder link: the breeder button still carries the
        // breeder's id.
        assertEquals(breeder, shadowOf(details).nextStartedActivity.getStringExtra("breeder_id"))
    }

    @Test
    fun deleteMareAfterConfirming() {
        val account = newAccount()
        record("broodmare/add", account, "name" to "Donna")
        record("broodmare/add", account, "name" to "Bella")
        val main = signIn(account)
        val (intent, details) = openMare(main, "Donna")
        details.click(R.id.btn_delete_mare)
        // Confirming the delete dialog finishes the details. The result handed to main must make
        // the list drop Donna and keep Bella.
        pressPositive()
        waitUntil("deleted") { details.isFinishing }
        shadowOf(main).receiveResult(intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        waitUntil("list without her") { names(mareList(main)) == listOf("Bella") }
    }

    @Test
    fun unpaidAccountGetsSubscriptionDialogForFourthMare() {
        val account = newAccount()
        listOf("Donna", "Bella", "Carla").forEach { record("broodmare/add", account, "name" to it) }
        val main = signIn(account)
        waitUntil("three mares") { names(mareList(main)).size == 3 }
        main.click(R.id.btn_add_broodmare)
        // With three mares stored for an unpaid account, the add button must not start the form.
        // The safe calls let this check pass when nothing was started at all.
        assertFalse(shadowOf(main).peekNextStartedActivity()?.component?.className == AddBroodMareActivity::class.java.name)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Instead an alert beginning with subscription_required_msg is shown. Confirming it starts
        // SubscribeActivity and closes the dialog.
        assertTrue(shadowOf(dialog).message.toString().startsWith(main.getString(R.string.subscription_required_msg)))
        pressPositive()
        assertEquals(SubscribeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertFalse(dialog.isShowing)
    }
}
