package com.velredor.app.ui.stallion.addstallion

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.Stallion

/**
 * Hosts the stallion form: a "stallion" extra opens it to edit that stallion, none to add one. The
 * form and the semen type screen share this activity's StallionViewModel.
 */
class AddStallionActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_stallion)

        if (savedInstanceState == null) {
            val stallion: Stallion? = intent.getParcelableExtra("stallion")
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_new_stallion_holder, NewStallionHomeFragment.newInstance(stallion), "HOME")
                .commit()
        }
    }
}
