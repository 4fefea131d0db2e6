/*
 * Hosts NewEstrousCycleFragment in fl_new_estrous_holder and passes it the cycle id and the
 * read-only flag taken from the intent extras.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity

import com.velredor.app.R
import com.velredor.app.ui.broodmare.treatments.TreatmentViewModel
import com.velredor.app.ui.stallion.StallionViewModel

class NewEstrousActivity : AppCompatActivity() {

    /**
     * viewModels() scopes these to the activity, so fragments asking for activity-scoped instances
     * get these same objects.
     */
    private val estrousCycleViewModel: EstrousCycleViewModel by viewModels()
    private val treatmentVM: TreatmentViewModel by viewModels()
    val stallionViewModel: StallionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_estrous)

        // "-1" is used only when the key is absent; with no extras at all the value is null and
        // the !! below throws.
        val estrousCycleId = intent.extras?.getString("estrous_cycle", "-1")
        // A missing key means read-only.
        val canReadOnly = intent.extras?.getBoolean("can_read_only", true)

        // Only the first onCreate adds the fragment; a recreated activity keeps the fragments
        // restored in the holder.
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            fragmentTransaction.replace(
                R.id.fl_new_estrous_holder,
                NewEstrousCycleFragment.newInstance(
                    estrousCycleId!!, canReadOnly!!
                ),
                "HOME"
            )
            // commit is asynchronous, so the fragment is attached after onCreate returns.
            fragmentTransaction.commit()
        }
    }
}
