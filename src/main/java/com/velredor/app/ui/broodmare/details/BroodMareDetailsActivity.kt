package com.velredor.app.ui.broodmare.details

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare

/**
 * Hosts BroodMareDetailsFragment for the mare in the "broodmare" extra.
 */
class BroodMareDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mare_details)

        val broodmare: Broodmare? = intent.getParcelableExtra("broodmare")
        // Without a "broodmare" extra the holder stays empty, as in StallionDetailsActivity.
        if (savedInstanceState == null && broodmare != null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fl_broodmare_details, BroodMareDetailsFragment.newInstance(broodmare), "DETAILS")
                .commit()
        }
    }
}
