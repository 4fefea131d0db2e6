/*
 * Shows the past-visit details of one closed cycle by hosting PastVisitFragment, which gets the
 * required cycle and the optional mare from the intent extras. The fragment is added only on first
 * creation.
 */
package com.velredor.app.ui.broodmare.closedcycle

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EstrousCycle

class MarePastVisitCycleActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mare_past_visit_cycle)

        val esCycle = intent.extras?.getParcelable<EstrousCycle>("estrous_cycle")!!
        val broodmare = intent.extras?.getParcelable<Broodmare>("broodmare")

        val pastVisitFragment = PastVisitFragment.newInstance(esCycle, broodmare)
        // A recreated activity keeps the screens restored in the container.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction().apply {
            // Replace drops anything already in fl_past_visit_cycle, and "HOME" is the tag the
            // fragment can be found by.
            replace(R.id.fl_past_visit_cycle, pastVisitFragment, "HOME")
            commit()
        }
    }
}
