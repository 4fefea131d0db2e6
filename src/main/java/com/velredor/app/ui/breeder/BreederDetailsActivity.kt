/*
 * Shows one breeder's details and lets the user open a map, call, email, edit or delete. The
 * breeder comes either from a fetch by id through the view model or from a parcelable in the
 * intent. onCreate reads the view-only flag, starts loading, wires the fixed buttons, then
 * subscribes to the view model's breeder, loading, error and message streams; all rendering
 * happens in the breeder observer. Edits return through resultLauncher, which pushes the edited
 * breeder back into the view model. Any value on message closes the screen and broadcasts a
 * DeletePost event carrying the breeder's id.
 */
package com.velredor.app.ui.breeder

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.BaseActivity
import com.velredor.app.ui.breeder.addbreeder.AddBreederActivity
import com.velredor.app.util.UIUtils
import org.greenrobot.eventbus.EventBus

class BreederDetailsActivity : BaseActivity() {

    private val viewModel : BreederViewModel by viewModels()

    /**
     * Set from the "view_only" extra; when true, each render hides the mares, edit and delete
     * buttons.
     */
    private var viewOnly = false

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the activity is started. An OK result without a "breeder" extra still
     * marks this screen's result OK but leaves the shown data unchanged.
     */
    private val resultLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // Handle the result here
            if (result.resultCode == Activity.RESULT_OK) {
                val breeder = result.data?.getParcelableExtra<Breeder>("breeder")
                if (breeder != null) {
                    viewModel.setBreeder(breeder)
                }
                setResult(Activity.RESULT_OK)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breeder_details)

        // Defaults to false when there are no extras or the key is absent.
        intent.extras?.let { b ->
            viewOnly = b.getBoolean("view_only", false)
        }

        // Loading may set the breeder before the observers below attach; LiveData still delivers
        // its latest value once they are registered and the activity is started.
        getBreederDetails()
        initOnClick()
        initBreederObserver()
        initMessageObserver()
    }

    private fun initOnClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener { finish() }

        findViewById<Button>(R.id.btn_owned_mares).setOnClickListener {
            val i = Intent(this, BreederMareActivity::class.java)
            // With no breeder loaded yet, BreederMareActivity starts without a "breeder_id" extra.
            if (viewModel.breederLiveData.value != null) {
                i.putExtra("breeder_id", viewModel.breederLiveData.value!!.id)
            }
            startActivity(i)
        }

        findViewById<ImageView>(R.id.btn_edit_mare).setOnClickListener { gotoBreederEdit() }
        findViewById<Button>(R.id.btn_delete_breeder).setOnClickListener { showDeleteDialog() }
    }

    /**
     * A non-empty "breeder_id" string wins and triggers a fetch; the "breeder" parcelable is used
     * only when the id is null or empty. With neither present, nothing is loaded.
     */
    private fun getBreederDetails() {
        intent.extras?.let { b ->
            val breederId = b.getString("breeder_id")
            if (!breederId.isNullOrEmpty()) {
                viewModel.getBreederById(breederId)
            } else {
                val breeder = b.getParcelable<Breeder>("breeder")
                if (breeder != null) {
                    viewModel.setBreeder(breeder)
                }
            }
        }
    }

    private fun initBreederObserver() {
        viewModel.breederLiveData.observe(this) { breeder ->
            initBreeder(breeder)
        }
    }

    /**
     * Swaps the scroll content for the progress overlay and back.
     */
    private fun toggleProgressView(show: Boolean) {
        if (show) {
            findViewById<ScrollView>(R.id.sl_breeder).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
        } else {
            findViewById<ScrollView>(R.id.sl_breeder).visibility = View.VISIBLE
            UIUtils.hideView(findViewById<RelativeLayout>(R.id.rl_progress))
        }
    }

    private fun initMessageObserver() {
        viewModel.loadingVisibility.observe(this) {
            toggleProgressView(it)
        }

        // The content stays hidden after an error until a later loading=false shows the scroll
        // view again.
        viewModel.errorMessage.observe(this) {
            findViewById<ScrollView>(R.id.sl_breeder).visibility = View.GONE
            findViewById<TextView>(R.id.tv_breeder_error).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_breeder_error).text = it
        }

        // finish() only schedules destruction, so the view model's breeder is still readable for
        // the event; both the breeder and its id must be non-null here or the !! throws.
        viewModel.message.observe(this) {
            showToastMessage(it)
            setResult(Activity.RESULT_OK)
            finish()
            EventBus.getDefault().post(DeletePost(viewModel.breederLiveData.value!!.id!!))
        }
    }

    private fun initBreeder(breeder: Breeder) {

        findViewById<TextView>(R.id.tv_name).text = breeder.name

        // Blank parts are dropped: address "Via Roma 1" with a blank city shows "Via Roma 1"; with
        // city "Milano" it shows "Via Roma 1, Milano".
        val address = listOfNotNull(
            breeder.address.takeIf { !it.isNullOrBlank() },
            breeder.city.takeIf { !it.isNullOrBlank() }
        ).joinToString(", ")

        findViewById<TextView>(R.id.tv_address).text = address
        // A null phone still shows the "Tel " prefix.
        findViewById<TextView>(R.id.tv_telephone).text = "Tel ${breeder.phone ?: ""}"
        findViewById<TextView>(R.id.tv_email).text = breeder.email



        // Contact
        findViewById<TextView>(R.id.tv_contact_person).text = breeder.contact_name
        findViewById<TextView>(R.id.tv_contact_telephone).text = "Cell ${breeder.contact_phone ?: ""}"
        findViewById<TextView>(R.id.tv_contact_email).text = breeder.contact_email

        findViewById<TextView>(R.id.tv_cf_pi).text = breeder.vatid
        findViewById<TextView>(R.id.tv_code).text = breeder.postal_code

        // Buttons are only hidden, never re-shown, so a false flag leaves the layout's defaults.
        if (viewOnly) {
            findViewById<Button>(R.id.btn_owned_mares).visibility = View.GONE
            findViewById<ImageView>(R.id.btn_edit_mare).visibility = View.GONE
            findViewById<Button>(R.id.btn_delete_breeder).visibility = View.GONE
        }

        // Maps
        findViewById<ImageView>(R.id.iv_map).setOnClickListener {
            // Unlike the displayed address, the query includes the postal code: "Via Roma 1",
            // "20100", "Milano" gives "Via Roma 1, 20100, Milano", which is then URL-encoded.
            val mapQuery = listOfNotNull(
                breeder.address.takeIf { !it.isNullOrBlank() },
                breeder.postal_code.takeIf { !it.isNullOrBlank() },
                breeder.city.takeIf { !it.isNullOrBlank() }
            ).joinToString(", ")

            // When every part is blank, the click does nothing.
            if (mapQuery.isNotBlank()) {
                val gmmIntentUri = Uri.parse("https://www.google.com/maps/search/?api=1&query=${Uri.encode(mapQuery)}")
                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                startActivity(mapIntent)
            }
        }

        // Call person
        findViewById<ImageView>(R.id.iv_call).setOnClickListener {
            // A null or empty phone makes the click a no-op; the same rule applies to the other
            // three contact icons.
            breeder.phone?.let { phone ->
                if (phone.isNotEmpty()) {
                    openPhoneIntent(phone)
                }

            }

        }

        // Email person
        findViewById<ImageView>(R.id.iv_email).setOnClickListener {
            breeder.email?.let { email ->
                if (email.isNotEmpty()) {
                    openEmailClient(email)
                }

            }
        }

        // Call contact
        findViewById<ImageView>(R.id.iv_call2).setOnClickListener {
            breeder.contact_phone?.let { phone ->
                if (phone.isNotEmpty()) {
                    openPhoneIntent(phone)
                }

            }

        }

        // Email contact
        findViewById<ImageView>(R.id.iv_email2).setOnClickListener {
            breeder.contact_email?.let { email ->
                if (email.isNotEmpty()) {
                    openEmailClient(email)
                }

            }

        }
    }

    /**
     * Only the positive button deletes; the negative button has no listener and just dismisses the
     * dialog.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.attention)
            .setMessage(R.string.delete_breeder_msg)
            .setPositiveButton(android.R.string.yes) { _, _ ->
                attemptDeleteBreeder()
            }
            .setNegativeButton(android.R.string.no, null).setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Needs a loaded breeder with an id; the outcome arrives through the message observer.
     */
    private fun attemptDeleteBreeder() {
        // Delete breeder
        viewModel.deleteBreeder(viewModel.breederLiveData.value!!.id!!)
    }

    private fun gotoBreederEdit() {
        // Editing is ignored until a breeder has loaded.
        if (viewModel.breederLiveData.value != null) {
            openEditBreederActivityForResult()

        }
    }

    /**
     * Refetches the current breeder by its id and broadcasts a DeletePost event with that same id.
     */
    private fun reloadData() {
        if (viewModel.breederLiveData.value != null) {
            viewModel.getBreederById(viewModel.breederLiveData.value!!.id!!)
            EventBus.getDefault().post(DeletePost(viewModel.breederLiveData.value!!.id!!))
        }
    }

    /**
     * Sends the current breeder as the "breeder" extra; the edited copy comes back through
     * resultLauncher.
     */
    private fun openEditBreederActivityForResult() {
        val i = Intent(this, AddBreederActivity::class.java)
        i.putExtra("breeder", viewModel.breederLiveData.value)
        resultLauncher.launch(i)
    }
}
