package com.velredor.app.ui.stallion

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.Stallion

/**
 * Hosts StallionDetailsFragment, which shares this activity's StallionViewModel instance.
 */
class StallionDetailsActivity : AppCompatActivity() {
    var stallion: Stallion? = null
    val stallionViewModel: StallionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stallion_details)

        stallion = intent.getParcelableExtra("stallion")

        // Without a "stallion" extra the holder stays empty. A recreated activity keeps the
        // fragments restored in the holder.
        if (stallion != null && savedInstanceState == null) {
            val ft = supportFragmentManager.beginTransaction()
            ft.replace(R.id.fl_stallion_holder, StallionDetailsFragment.newInstance(stallion!!), "DETAILS")
            ft.commit()
        }
    }
}
