/*
 * Shows the broodmares of a single breeder in a searchable list whose rows open a details screen;
 * the breeder's id arrives as the "breeder_id" intent extra. BroodmareListViewModel supplies the
 * data through LiveData. One stream fills MareRecyclerAdapter, one toggles the progress bar
 * against the list, and one replaces the list with error text. onCreate builds the list and its
 * listeners, attaches the observers to the activity's lifecycle, and only then asks for the data.
 */
package com.velredor.app.ui.breeder

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.MareRecyclerAdapter
import com.velredor.app.data.model.Broodmare
import com.velredor.app.ui.BaseActivity
import com.velredor.app.ui.broodmare.BroodmareListViewModel
import com.velredor.app.ui.broodmare.BroodmareListViewModelFactory
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.util.CustomTextWatcher

class BreederMareActivity : BaseActivity() {
    /**
     * Set in initRecyclerView during onCreate; because it is nullable, its uses go through ?.
     */
    var recyclerAdapter: MareRecyclerAdapter? = null

    /**
     * Created lazily from the activity's own ViewModelStore on first access, which here is
     * initBroodmareSubscriber.
     */
    private val broodMareViewModel: BroodmareListViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            BroodmareListViewModelFactory()
        ).get(BroodmareListViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_breeder_mare)
        // Null when the activity is started without extras or without this key.
        val breederId: String ?= intent.extras?.getString("breeder_id")

        setTitle(getString(R.string.female_horse))

        // The adapter is created before the subscribers so the list observer has something to
        // fill.
        initRecyclerView()
        initOnClick()

        initSearch()
        initBroodmareSubscriber()
        initMessageSubscriber()

        loadBroodmareList(breederId)
    }

    private fun initSearch() {
        findViewById<EditText>(R.id.et_broodmare_search).addTextChangedListener(object : CustomTextWatcher {
            override fun afterTextChanged(s: Editable?) {
                super.afterTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                super.beforeTextChanged(s, start, count, after)
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Filters the adapter on every change using the full current text.
                recyclerAdapter?.filter?.filter(s)
            }

        })

    }

    private fun loadBroodmareList(breederId: String?) {
        // With no breeder id no request is made, so the progress bar never appears and the list
        // stays empty.
        if (breederId != null) {
            broodMareViewModel.getBroodMareByBreeder(breederId)
        }
    }

    private fun initMessageSubscriber() {
        // These observers use the activity as lifecycle owner, so they stop with it. A value of
        // true shows the progress bar and hides the list; false does the reverse.
        broodMareViewModel.loadingVisibility.observe(this, Observer {
            if (it) {
                findViewById<ProgressBar>(R.id.progress_broodmare).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.recycler_female_horse).visibility = View.GONE
            } else {
                findViewById<ProgressBar>(R.id.progress_broodmare).visibility = View.GONE
                findViewById<RecyclerView>(R.id.recycler_female_horse).visibility = View.VISIBLE
            }
        })
        broodMareViewModel.errorMessage.observe(this, Observer {
            findViewById<RecyclerView>(R.id.recycler_female_horse).visibility = View.GONE
            findViewById<TextView>(R.id.tv_error_message).text = it
            findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE
        })
    }

    private fun initBroodmareSubscriber() {
        // Each emitted list replaces the adapter's data and redraws all rows.
        broodMareViewModel.broodmareLiveData.observe(this, Observer<ArrayList<Broodmare>> {
            recyclerAdapter?.setBroodmareList(it)
            recyclerAdapter?.notifyDataSetChanged()
        })
    }

    private fun initOnClick() {
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
    }

    private fun initRecyclerView() {
        findViewById<RecyclerView>(R.id.recycler_female_horse).layoutManager =
            LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_female_horse).setHasFixedSize(true)

        recyclerAdapter =
            MareRecyclerAdapter(object : MareRecyclerAdapter.OnListItemClickedListener {
                // Unlike the breeder list, this adapter hands over the row position directly.
                override fun onClick(view: View, position: Int) {
                    gotoBroodmareDetails(position)
                }
            })

        findViewById<RecyclerView>(R.id.recycler_female_horse).adapter = recyclerAdapter
    }

    private fun gotoBroodmareDetails(position: Int) {
        val intent = Intent(this, BroodMareDetailsActivity::class.java)
        // If the adapter is null, the extra is null. The screen opens with plain startActivity, so
        // returning from details does not reload this list.
        intent.putExtra("broodmare", recyclerAdapter?.getItem(position))
        startActivity(intent)
    }

}
