/*
 * Shows a form for creating a breeder, or for editing one passed in the launching intent under the
 * "breeder" key, and hands the save to BreederViewModel. A breeder from the intent goes into the
 * view model before the observers attach. The breederLiveData observer then fills the fields, and
 * that non-null value also marks the screen as editing. Saving checks the name, builds a Breeder
 * from the fields and calls addBreeder or updateBreeder. A later value on the message LiveData
 * closes the screen with RESULT_OK, while errorMessage only shows a toast.
 */
package com.velredor.app.ui.breeder.addbreeder

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import androidx.activity.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.BaseActivity
import com.velredor.app.ui.breeder.BreederViewModel
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils
import org.greenrobot.eventbus.EventBus

class AddBreederActivity : BaseActivity() {

    private val viewModel: BreederViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_breeder)

        // Runs before initObservers, so the breederLiveData observer receives the stored breeder
        // once the activity starts and fills the form.
        loadBreederIfGiven()

        initView()
        initActions()
        initObservers()
    }

    private fun loadBreederIfGiven() {
        intent.extras?.let {
            val breeder = it.getParcelable<Breeder>("breeder")
            breeder?.let { viewModel.setBreeder(it) }
        }
    }

    private fun initObservers() {

        // Every message is handled as a finished save. The result carries whatever breederLiveData
        // holds at that moment, which is nothing when adding, and a DeletePost("0") event goes to
        // the default EventBus before the screen finishes.
        viewModel.message.observe(this) {
            showToastMessage(it)
            val intent = Intent()
            if (viewModel.breederLiveData.value != null) {
                val breeder = viewModel.breederLiveData.value!!
                intent.putExtra("breeder", breeder)
            }
            setResult(Activity.RESULT_OK, intent)
            EventBus.getDefault().post(DeletePost("0"))
            finish()
        }

        // A GONE view takes no clicks, so while loading is true the save button cannot be tapped.
        viewModel.loadingVisibility.observe(this) { isProgress ->
            if (isProgress) {
                findViewById<FrameLayout>(R.id.fl_new_breeder_progress).visibility = View.VISIBLE
                findViewById<ScrollView>(R.id.sl_new_breeder).visibility = View.GONE
            } else {
                findViewById<ScrollView>(R.id.sl_new_breeder).visibility = View.VISIBLE
                UIUtils.hideView(findViewById<FrameLayout>(R.id.fl_new_breeder_progress))
            }
        }

        viewModel.errorMessage.observe(this) { message ->
            showToastMessage(message)
        }

        viewModel.breederLiveData.observe(this) {
            initWithExistingData(it)
        }

    }

    private fun initWithExistingData(breeder: Breeder) {

        findViewById<EditText>(R.id.et_breeder_name).setText(breeder.name)
        findViewById<EditText>(R.id.et_address).setText(breeder.address)
        findViewById<EditText>(R.id.et_city).setText(breeder.city)
        findViewById<EditText>(R.id.et_email).setText(breeder.email)
        findViewById<EditText>(R.id.et_phone).setText(breeder.phone)
        findViewById<EditText>(R.id.et_cf_pi).setText(breeder.vatid)
        findViewById<EditText>(R.id.et_stable_code).setText(breeder.postal_code)
        findViewById<EditText>(R.id.et_contact).setText(breeder.contact_name)
        findViewById<EditText>(R.id.et_cell).setText(breeder.contact_phone)
        findViewById<EditText>(R.id.et_email2).setText(breeder.contact_email)
    }

    private fun initActions() {
        findViewById<Button>(R.id.btn_save_breeder).setOnClickListener {
            if (validate()) {
                val breeder = getData()
                // isEdit depends only on whether the view model holds a breeder.
                if (isEdit()) {
                    updateBreeder(breeder)
                } else {
                    viewModel.addBreeder(breeder)
                }
            }
        }
    }

    private fun isEdit(): Boolean {
        return viewModel.breederLiveData.value != null
    }

    /**
     * This is reached only when isEdit is true, so the !! holds. getData sets the id to "-1" and
     * fills the rest from the form and the current user, so id, team_id and owner are copied from
     * the loaded breeder before the update.
     */
    private fun updateBreeder(breeder: Breeder) {
        val oldBreeder = viewModel.breederLiveData.value!!
        breeder.id = oldBreeder.id
        breeder.team_id = oldBreeder.team_id
        breeder.owner = oldBreeder.owner
        viewModel.updateBreeder(breeder)
    }

    private fun getData(): Breeder {
        val user = Utils.getUser()

        val name = findViewById<EditText>(R.id.et_breeder_name).text.toString()
        val address = findViewById<EditText>(R.id.et_address).text.toString()
        val city = findViewById<EditText>(R.id.et_city).text.toString()
        val email = findViewById<EditText>(R.id.et_email).text.toString()
        val phone = findViewById<EditText>(R.id.et_phone).text.toString()
        val cf_pi = findViewById<EditText>(R.id.et_cf_pi).text.toString()
        val stableCode = findViewById<EditText>(R.id.et_stable_code).text.toString()
        val contact = findViewById<EditText>(R.id.et_contact).text.toString()
        val cell = findViewById<EditText>(R.id.et_cell).text.toString()
        val email2 = findViewById<EditText>(R.id.et_email2).text.toString()

        // The arguments are passed by position and must match the order of the constructor
        // parameters. user.id!! throws if the current user has no id, and "LU" is fixed instead of
        // read from the form.
        return Breeder("-1", null, user.id!!, user.team_id, name, address, stableCode, city, "LU", phone, email, cf_pi, contact, cell, email2, null)
    }

    private fun validate(): Boolean {
        var valid = true

        val name = findViewById<EditText>(R.id.et_breeder_name).text.toString()

        var focusView: View? = null

        // Only the name is required. On failure the field shows the empty-field error and takes
        // focus.
        if (TextUtils.isEmpty(name)) {
            findViewById<EditText>(R.id.et_breeder_name).error = getString(R.string.empty_field)
            focusView = findViewById(R.id.et_breeder_name)
            valid = false
        }

        focusView?.requestFocus()

        return valid
    }


    private fun initView() {
        // Finishing here sets no result, so the caller gets the default RESULT_CANCELED.
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }
}
