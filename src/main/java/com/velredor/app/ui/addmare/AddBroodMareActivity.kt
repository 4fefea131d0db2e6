package com.velredor.app.ui.addmare

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare

/**
 * Hosts the broodmare form: a "broodmare" extra opens it to edit that mare, none to add one. The
 * form's screens share this activity's AddBroodmareViewModel.
 */
class AddBroodMareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_mare)

        if (savedInstanceState == null) {
            val broodmare: Broodmare? = intent.getParcelableExtra("broodmare")
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_new_broodmare_holder, AddBroodMareHomeFragment.newInstance(broodmare), "HOME")
                .commit()
        }
    }
}
