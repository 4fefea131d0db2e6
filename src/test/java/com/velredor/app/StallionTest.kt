/*
 * Drives the stallion screens end to end. Records are seeded through the api() helper, then an
 * account is signed in, the stallions tab is opened and each flow is walked through with
 * Robolectric: listing, search, adding, editing, deleting, photos, semen doses and the
 * subscription prompt. Robolectric does not run an activity started for a result by itself. The
 * helpers therefore take the started intent from the caller's shadow and launch the target from
 * it. When the target finishes, its result code and intent go back to the caller through
 * receiveResult. openRow keeps the last details screen it opened in detailsIntent and
 * detailsController, for the steps that return its result or recreate it.
 */
package com.velredor.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioGroup
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.request.Request
import com.google.gson.JsonObject
import com.velredor.app.ui.main.MainActivity
import com.velredor.app.ui.settings.SubscribeActivity
import com.velredor.app.ui.stallion.StallionDetailsActivity
import com.velredor.app.ui.stallion.StallionFragment
import com.velredor.app.ui.stallion.addstallion.AddStallionActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class StallionTest : AppTest() {
    /**
     * Creates a stallion for the account through stallion/add. name, owner and team_id are set
     * first, so an extra pair with one of those keys replaces it, because JsonObject.addProperty
     * overwrites an existing key. listAndSearchStallionsOfTheTeam uses this to give a record
     * another owner.
     */
    private fun seed(account: Account, name: String, vararg fields: Pair<String, String>) {
        api("stallion/add", account, JsonObject().apply {
            addProperty("name", name); addProperty("owner", account.id); addProperty("team_id", account.teamId)
            fields.forEach { addProperty(it.first, it.second) }
        })
    }

    /** The stallions tab once its list has loaded. */
    private fun stallionTab(main: MainActivity, count: Int): StallionFragment {
        main.click(R.id.tab_2)
        val tab = main.supportFragmentManager.fragments.filterIsInstance<StallionFragment>().first()
        // The item count alone is not enough, because an empty adapter already has 0 items before
        // anything loads. The LiveData check makes a wait for 0 stallions last until the list has
        // actually arrived.
        waitUntil("$count stallions") { tab.recyclerAdapter!!.itemCount == count && tab.stallionViewModel.stallionListLiveData.value != null }
        return tab
    }

    /**
     * Reads horseList, which the search box filters, so the result follows what the list currently
     * shows.
     */
    private fun names(tab: StallionFragment) = tab.recyclerAdapter!!.horseList.map { it.name }

    /**
     * Set by openRow. The delete and doses tests pass it to receiveResult, so that MainActivity
     * gets the result of the exact intent it started.
     */
    private var detailsIntent: Intent? = null
    /**
     * Kept so that editStallionShowsTheChangeInDetails can recreate the same details screen, as a
     * screen rotation would.
     */
    private var detailsController: ActivityController<StallionDetailsActivity>? = null

    private fun openRow(main: MainActivity, tab: StallionFragment, position: Int): StallionDetailsActivity {
        val recycler = tab.requireView().findViewById<RecyclerView>(R.id.recycler_male_horse)
        // The recycler is measured and laid out by hand so that view holders exist for the rows.
        // Without this, findViewHolderForAdapterPosition can return null and the !! below throws.
        // The 1000x2000 box only has to fit the rows the tests tap.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The tap only records a startActivityForResult on MainActivity. The details screen is
        // then built from that recorded intent.
        detailsIntent = shadowOf(main).nextStartedActivityForResult.intent
        detailsController = Robolectric.buildActivity(StallionDetailsActivity::class.java, detailsIntent).setup()
        val details = detailsController!!.get()
        // Runs what the new screen posted to the main looper while it was starting, before the
        // screen is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return details
    }

    /**
     * Returns the intent together with the form, because saveForm needs the same intent to hand
     * the result back.
     */
    private fun openForm(main: MainActivity, tab: StallionFragment): Pair<Intent, AddStallionActivity> {
        tab.requireView().click(R.id.btn_add_stallion)
        val started = shadowOf(main).nextStartedActivityForResult.intent
        return started to launch(AddStallionActivity::class.java, started)
    }

    /** Camera button of the photo dialog, with the permission granted; returns the capture request. */
    private fun takePhoto(form: AddStallionActivity): Intent {
        form.click(R.id.iv_new_stallion)
        pressPositive()
        return shadowOf(form).nextStartedActivityForResult.intent
    }

    /**
     * A blank width x height bitmap encoded as a JPEG at quality 90. It is used as a picture whose
     * only checked property is its pixel size.
     */
    private fun jpeg(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * With inJustDecodeBounds set, decodeByteArray decodes no pixels. It returns null and only
     * fills outWidth and outHeight, so this yields the pixel size of the image bytes.
     */
    private fun size(image: ByteArray) = BitmapFactory.Options().run {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(image, 0, image.size, this)
        outWidth to outHeight
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** Presses Save on the form and hands its result back to the screen that started it. */
    private fun saveForm(caller: Activity, started: Intent, form: AddStallionActivity) {
        form.click(R.id.btn_save_stallion)
        // Save may have to wait for the server first, so the test waits until the form has called
        // finish.
        waitUntil("form saved") { form.isFinishing }
        // The caller receives the same intent it started, together with the result code and intent
        // that the finished form set.
        shadowOf(caller).receiveResult(started, shadowOf(form).resultCode, shadowOf(form).resultIntent)
    }

    @Test
    fun listAndSearchStallionsOfTheTeam() {
        val account = newAccount()
        seed(account, "Dark Star")
        // Same team_id but another owner. The team account is expected to list both stallions.
        seed(account, "Bright Moon", "owner" to "a teammate")
        val tab = stallionTab(signIn(account), 2)
        assertEquals(listOf("Dark Star", "Bright Moon"), names(tab))
        // The search ignores case: "STAR" keeps "Dark Star".
        tab.requireView().type(R.id.et_breeder_search, "STAR")
        assertEquals(listOf("Dark Star"), names(tab))
        // Clearing the box brings back the whole list.
        tab.requireView().type(R.id.et_breeder_search, "")
        assertEquals(2, tab.recyclerAdapter!!.itemCount)
    }

    @Test
    fun listOwnStallionsWithoutTeam() {
        // An account without a team must still see the stallion it owns.
        val account = newAccount(withTeam = false)
        seed(account, "Solo")
        assertEquals(listOf("Solo"), names(stallionTab(signIn(account), 1)))
    }

    @Test
    fun addStallionWithBirthYearAndSemenType() {
        val main = signIn()
        val tab = stallionTab(main, 0)
        val (started, form) = openForm(main, tab)
        // The first Save, with nothing typed, checks that the form refuses an empty name and stays
        // open.
        form.click(R.id.btn_save_stallion)
        assertEquals(form.getString(R.string.empty_field), form.findViewById<EditText>(R.id.et_stallion_name).error)
        assertFalse(form.isFinishing)

        form.type(R.id.et_stallion_name, "Thunder")
        form.type(R.id.et_stallion_race, "Arabian")
        form.type(R.id.et_agent_name, "Marco")
        form.click(R.id.et_stallion_date_of_brith)
        val yearDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The year is picked in a NumberPicker inside a dialog and is not typed. Setting value
        // directly avoids scrolling the picker.
        yearDialog.findViewById<NumberPicker>(R.id.datePicker).value = 2015
        pressPositive(yearDialog)
        form.click(R.id.btn_type_of_seeds)
        // The main looper is idled so that the semen type picker opened by the button is in place
        // before its radio group is looked up. The second idle below lets the chosen type be
        // applied before Save.
        shadowOf(Looper.getMainLooper()).idle()
        form.findViewById<RadioGroup>(R.id.rg_semen_type).check(R.id.rb_semen_frozen)
        form.click(R.id.btn_save_semen_type)
        shadowOf(Looper.getMainLooper()).idle()
        saveForm(main, started, form)

        // The list reloads only after the result is handed back, so the test waits for it instead
        // of reading it at once.
        waitUntil("list shows it") { names(tab) == listOf("Thunder") }
        val details = openRow(main, tab, 0)
        assertEquals("2015", text(details, R.id.tv_year_of_birth))
        assertEquals("Arabian", text(details, R.id.tv_cloak))
        assertEquals("Marco", text(details, R.id.tv_agent_name))
        // The details show the text of the matching string resource for the chosen type.
        assertEquals(form.getString(R.string.semen_type_frozen), text(details, R.id.tv_semen_type))
    }

    /**
     * Native graphics mode is used so that bitmaps are really encoded and decoded. The size checks
     * depend on this.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun photoFromGalleryIsTurnedScaledAndUploaded() {
        val main = signIn()
        val tab = stallionTab(main, 0)
        val (started, form) = openForm(main, tab)
        // a 2000x1200 picture whose EXIF says it is shown turned by 90°
        val picture = File(form.cacheDir, "pick.jpg").apply { writeBytes(jpeg(2000, 1200)) }
        // The EXIF orientation tag marks the 2000x1200 picture as turned by 90 degrees, so it
        // should come out portrait.
        ExifInterface(picture).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        val uri = Uri.parse("content://media/external/images/media/7")
        // Robolectric's content resolver serves the file's bytes for the URI that the pick result
        // will carry.
        shadowOf(form.contentResolver).registerInputStreamSupplier(uri) { picture.inputStream() }
        form.click(R.id.iv_new_stallion)
        // The negative button of the photo dialog picks from the gallery. The ACTION_PICK
        // assertion below confirms this.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val pick = shadowOf(form).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        val shown = (form.findViewById<ImageView>(R.id.iv_new_stallion).drawable as BitmapDrawable).bitmap
        // Turned, the picture is 1200x2000, a 3:5 ratio. Scaled down with that ratio it becomes
        // 300x500, and the same size is expected in the uploaded file.
        assertEquals(300 to 500, shown.width to shown.height)

        form.type(R.id.et_stallion_name, "Thunder")
        saveForm(main, started, form)
        waitUntil("list shows it") { names(tab) == listOf("Thunder") }
        // The uploaded photo is fetched back through the URL stored in the record, and only its
        // bounds are decoded.
        assertEquals(300 to 500, size(URL(tab.recyclerAdapter!!.getItem(0).photo).readBytes()))
    }

    // Native graphics' decodeFile needs --add-opens java.base/java.io on this JVM.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun cameraPhotoIsUploadedButACancelledOneIsNot() {
        val main = signIn()
        val tab = stallionTab(main, 0)
        // Granting CAMERA, and registering an activity for ACTION_IMAGE_CAPTURE in the default
        // category, gives the form's capture intent a camera app to resolve to.
        shadowOf(main.application).grantPermissions(Manifest.permission.CAMERA)
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(main.packageManager).addActivityIfNotPresent(camera)
        shadowOf(main.packageManager).addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })

        val (started, form) = openForm(main, tab)
        // A cancelled capture with no data must leave the form without a photo, so Ares is saved
        // with a null photo.
        shadowOf(form).receiveResult(takePhoto(form), Activity.RESULT_CANCELED, null)
        form.type(R.id.et_stallion_name, "Ares")
        saveForm(main, started, form)
        waitUntil("list shows Ares") { names(tab) == listOf("Ares") }
        assertNull(tab.recyclerAdapter!!.getItem(0).photo)

        val (started2, form2) = openForm(main, tab)
        val capture = takePhoto(form2)
        // The form names the file it wants the camera to write in EXTRA_OUTPUT. The test plays the
        // camera by writing a 960x600 JPEG to the file of that name in the app's external pictures
        // folder.
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val file = File(form2.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!)
        file.writeBytes(jpeg(960, 600))
        // RESULT_OK with no data intent is how a camera that wrote to EXTRA_OUTPUT answers.
        shadowOf(form2).receiveResult(capture, Activity.RESULT_OK, null)
        form2.type(R.id.et_stallion_name, "Boreas")
        saveForm(main, started2, form2)
        waitUntil("list shows Boreas") { names(tab) == listOf("Ares", "Boreas") }
        // the downscaled copy written over the capture is what was uploaded
        assertTrue(file.length() > 0)
        // The bytes are compared as lists because assertEquals compares arrays by identity.
        assertEquals(file.readBytes().toList(), URL(tab.recyclerAdapter!!.getItem(1).photo).readBytes().toList())
    }

    @Test
    fun detailsCallAndEmailTheAgent() {
        val account = newAccount()
        // The agent's phone and e-mail are seeded directly into the record, without going through
        // the form.
        seed(account, "Thunder", "agent_phone" to "+39 555 0101", "agent_email" to "agent@mail.example")
        val main = signIn(account)
        val details = openRow(main, stallionTab(main, 1), 0)
        assertEquals("Thunder", text(details, R.id.tv_stallion_name))
        details.click(R.id.iv_call)
        val call = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, call.action)
        // The number goes into the tel: URI as stored, spaces included. ACTION_DIAL only fills in
        // the dialer and does not place the call.
        assertEquals("tel:+39 555 0101", call.data.toString())

        details.click(R.id.iv_email)
        // With no app for SENDTO on mailto, the click shows the email_client_error toast instead
        // of starting anything.
        assertEquals(details.getString(R.string.email_client_error), ShadowToast.getTextOfLatestToast())
        val mail = ComponentName("com.example.mail", "com.example.mail.Compose")
        shadowOf(details.packageManager).addActivityIfNotPresent(mail)
        // Once a mail app is registered for SENDTO on mailto, the same click starts it, with the
        // agent's address in EXTRA_EMAIL.
        shadowOf(details.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto") })
        details.click(R.id.iv_email)
        val email = shadowOf(details).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(listOf("agent@mail.example"), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
    }

    @Test
    fun editStallionShowsTheChangeInDetails() {
        val account = newAccount()
        // Raw stored values are seeded. The form must show the year, and the details must turn the
        // semen_type key into its text.
        seed(account, "Thunder", "birth_year" to "2010", "semen_type" to "semen_type_natural")
        val main = signIn(account)
        val details = openRow(main, stallionTab(main, 1), 0)
        details.click(R.id.btn_edit_stallion)
        // The details screen, not MainActivity, started the edit form, so the result is handed
        // back to the details screen.
        val started = shadowOf(details).nextStartedActivityForResult.intent
        val form = launch(AddStallionActivity::class.java, started)
        assertEquals("2010", form.findViewById<EditText>(R.id.et_stallion_date_of_brith).text.toString())
        form.type(R.id.et_stallion_name, "Thunderbolt")
        saveForm(details, started, form)
        assertEquals("Thunderbolt", text(details, R.id.tv_stallion_name))
        assertEquals("2010", text(details, R.id.tv_year_of_birth))
        assertEquals(details.getString(R.string.semen_type_natural), text(details, R.id.tv_semen_type))
        // a turn of the screen keeps the edit
        assertEquals("Thunderbolt", text(detailsController!!.recreate().get(), R.id.tv_stallion_name))
    }

    @Test
    fun recycledRowOfAStallionWithoutPhotoShowsThePlaceholder() {
        val account = newAccount()
        // The photo is a local file URI, so Glide can load it without a server.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "thunder.jpg").apply { writeBytes(jpeg(96, 60)) }
        seed(account, "Thunder", "photo" to Uri.fromFile(photo).toString())
        seed(account, "Breeze")
        val tab = stallionTab(signIn(account), 2)
        val adapter = tab.recyclerAdapter!!
        // One view holder is created and bound by hand. It is then rebound from row 0 to row 1, as
        // happens when a scrolled-away row is recycled.
        val row = adapter.onCreateViewHolder(tab.requireView() as ViewGroup, 0)
        val image = row.itemView.findViewById<ImageView>(R.id.iv_horse)
        adapter.onBindViewHolder(row, 0)
        // Glide keeps its request in the ImageView's tag under glide_custom_view_target_tag. The
        // wait lasts until that request is complete, so Thunder's photo is on the view.
        waitUntil("photo") { (image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag) as Request?)?.isComplete == true }
        val shown = image.drawable
        adapter.onBindViewHolder(row, 1)
        assertNotNull(image.drawable)
        // Breeze has no photo. The view must still show a drawable, and it must be a different one
        // from Thunder's photo that the row held before.
        assertNotSame(shown, image.drawable)
    }

    @Test
    fun deleteStallionAfterConfirming() {
        val account = newAccount()
        seed(account, "Thunder")
        val main = signIn(account)
        val tab = stallionTab(main, 1)
        val details = openRow(main, tab, 0)
        details.click(R.id.btn_delete_stallion)
        // Confirms the delete dialog.
        pressPositive()
        waitUntil("details closed") { details.isFinishing }
        // The result code of the details screen, with no data, is what should make the list screen
        // reload. The wait checks that the list ends up empty.
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).resultCode, null)
        waitUntil("list empty") { tab.recyclerAdapter!!.itemCount == 0 }
    }

    @Test
    fun adjustFrozenSemenDoses() {
        val account = newAccount()
        seed(account, "Thunder", "semen_type" to "semen_type_frozen", "available_semen_doses" to "2")
        seed(account, "Breeze", "semen_type" to "semen_type_natural")
        val main = signIn(account)
        val tab = stallionTab(main, 2)
        // Breeze, at position 1, is natural semen, so its details hide the doses button. Opening
        // Thunder afterwards replaces detailsIntent, so the result handed back later is Thunder's.
        assertEquals(View.GONE, openRow(main, tab, 1).findViewById<View>(R.id.btn_see_doses).visibility)

        val details = openRow(main, tab, 0)
        details.click(R.id.btn_see_doses)
        // The main looper is idled so that the doses fragment opened by the button is attached
        // before its buttons are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        details.click(R.id.btn_plus)
        details.click(R.id.btn_plus)
        details.click(R.id.btn_minus)
        // Starting from 2, plus, plus, minus gives 3.
        assertEquals("3", text(details, R.id.tv_doses_available))
        details.click(R.id.btn_save_semen)
        // The doses fragment is found by the tag fragment_doses. Its removal marks the save as
        // done.
        waitUntil("doses saved") { details.supportFragmentManager.findFragmentByTag("fragment_doses") == null }
        // back on the details, not thrown out of them
        assertFalse(details.isFinishing)

        // The current list object is kept so that the reload is seen as a new value by reference,
        // even though the number of stallions does not change.
        val before = tab.stallionViewModel.stallionListLiveData.value
        details.onBackPressed()
        shadowOf(main).receiveResult(detailsIntent, shadowOf(details).resultCode, null)
        waitUntil("list reloaded") { tab.stallionViewModel.stallionListLiveData.value !== before }
        // The reloaded record carries the new count as a string.
        assertEquals("3", tab.recyclerAdapter!!.getItem(0).available_semen_doses)
    }

    @Test
    fun fourthStallionNeedsSubscriptionEvenAfterASearch() {
        val account = newAccount()
        listOf("Ares", "Boreas", "Castor").forEach { seed(account, it) }
        val main = signIn(account)
        val tab = stallionTab(main, 3)
        // The search narrows the shown list to one stallion. Adding must still count the three
        // stallions loaded, not the one shown.
        tab.requireView().type(R.id.et_breeder_search, "Ares")
        tab.requireView().click(R.id.btn_add_stallion)
        // Instead of opening the form, the add button shows a dialog, and its positive button
        // starts SubscribeActivity.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog != null && dialog.isShowing)
        pressPositive(dialog)
        assertEquals(SubscribeActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
