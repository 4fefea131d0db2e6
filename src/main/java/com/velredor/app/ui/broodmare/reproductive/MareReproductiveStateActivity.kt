/*
 * Hosts the reproductive-state screen for the broodmare passed in the launching intent's
 * "broodmare" extra. It places a ViewReproductiveStateFragment for that mare in the layout's
 * holder. Its activity-scoped AddBroodmareViewModel is the instance that the fragments of this
 * activity share.
 */
package com.velredor.app.ui.broodmare.reproductive

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.ui.addmare.AddBroodmareViewModel

class MareReproductiveStateActivity : AppCompatActivity() {
    private val viewModel: AddBroodmareViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mare_reproductive_state)

        // If the extra is missing, no fragment is added and the holder stays empty.
        intent.extras?.getParcelable<Broodmare>("broodmare")?.let {
            supportFragmentManager.beginTransaction()
                .apply {
                    replace(
                        R.id.fl_reproductive_sate_holder,
                        ViewReproductiveStateFragment.newInstance(it),
                        "HOME"
                    )
                    commit()
                }
        }
    }
}
