package com.velredor.app.ui.broodmare.pregnancycycle

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle

/**
 * Hosts the pregnancy control of the "pregnancy_cycle" extra; "estrous_cycle", when given, is the
 * cycle it came from. Its screens share this activity's PrVisitViewModel.
 */
class PregnancyCycleActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pregnancy_cycle)

        if (savedInstanceState == null) {
            val pregnancyCycle: PregnancyCycle? = intent.getParcelableExtra("pregnancy_cycle")
            val estrousCycle: EstrousCycle? = intent.getParcelableExtra("estrous_cycle")
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_pregnancy_cycle_holder, PregnantCycleFragment.newInstance(pregnancyCycle, estrousCycle), "HOME")
                .commit()
        }
    }
}
