/*
 * Shows the user's brood mares in a searchable list, fetched by team or, with no team, by owner,
 * and opens detail or add screens that trigger a reload when they return RESULT_OK. onViewCreated
 * wires the RecyclerView and its adapter first, then the click, search and LiveData observers, and
 * only then starts the user-info and list requests. BroodmareListViewModel publishes loading, list
 * and error LiveData, and the observers turn these into progress, list and error-text visibility.
 * The add button opens a subscription dialog instead once three or more mares are loaded and the
 * user is not premium.
 */
package com.velredor.app.ui.broodmare

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.adapter.MareRecyclerAdapter
import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.addmare.AddBroodMareActivity
import com.velredor.app.ui.broodmare.details.BroodMareDetailsActivity
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.settings.SettingsViewModel
import com.velredor.app.ui.settings.SettingsViewModelFactory
import com.velredor.app.ui.settings.SubscribeActivity
import com.velredor.app.util.CustomTextWatcher
import com.velredor.app.util.Utils

class BroodMareListFragment : BaseFragment() {

    /**
     * Used only to re-request user info by id, on view creation and from the dialog's check-again
     * button.
     */
    private val settingsModel: SettingsViewModel by viewModels { SettingsViewModelFactory() }
    /**
     * Created in initRecyclerView; every other use goes through ?. so a null adapter drops list
     * updates and search text silently.
     */
    var recyclerAdapter: MareRecyclerAdapter? = null
    /**
     * Built with this fragment's own viewModelStore, so the view model lives as long as the
     * fragment and not the activity; lazy, so it is created when the first observer is attached.
     */
    private val broodMareViewModel: BroodmareListViewModel by lazy {
        ViewModelProvider(viewModelStore, BroodmareListViewModelFactory()).get(
            BroodmareListViewModel::class.java
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_female_horse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before the observers and search so that recyclerAdapter exists when list data
        // is delivered.
        initRecyclerView()
        initOnClick()
        initSearch()
        initBroodmareSubscriber()
        initMessageSubscriber()

        // Requests start after the observers are attached, so the loading state and any error
        // reach the screen.
        loadUserInfo()
        loadBroodmareList()
    }

    private fun initSearch() {
        requireView().findViewById<EditText>(R.id.et_broodmare_search).addTextChangedListener(object : CustomTextWatcher {
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Runs on every keystroke; the adapter's filter decides what an empty or null
                // query shows.
                recyclerAdapter?.filter?.filter(s)
            }
        })
    }

    private fun loadBroodmareList() {
        val user = Utils.getUser()
        // A null, empty or "0" team id means no team, so mares are listed by owner; for example
        // team_id "0" with id "17" calls getBroodMareByOwner("17"). If id is also null, no request
        // is made.
        if (user.team_id.isNullOrEmpty() || user.team_id == "0") {
            user.id?.let { broodMareViewModel.getBroodMareByOwner(it) }
        } else {
            broodMareViewModel.getBroodMareByTeam(user.team_id!!)
        }
    }

    /**
     * The launchers are registered as property initializers so registration happens before the
     * fragment starts, as the Activity Result API requires; a cancelled result leaves the list as
     * it is.
     */
    private val resultLauncherDetails = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { it ->
        if (it.resultCode == Activity.RESULT_OK)
            loadBroodmareList()
    }

    private val resultLauncherNew = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { it ->
        if (it.resultCode == Activity.RESULT_OK)
            loadBroodmareList()
    }

    private fun loadUserInfo() {
        Utils.getUser().id?.let { settingsModel.getUserInfo(it) }
    }

    private fun initMessageSubscriber() {
        broodMareViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            // The spinner and the list are shown one at a time; the error text is not touched
            // here.
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progress_broodmare).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).visibility =
                    View.GONE
            } else {
                requireView().findViewById<ProgressBar>(R.id.progress_broodmare).visibility =
                    View.GONE
                requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).visibility =
                    View.VISIBLE
            }
        }

        // An error hides the list and shows the message; the text is hidden again only when a list
        // arrives in initBroodmareSubscriber.
        broodMareViewModel.errorMessage.observe(viewLifecycleOwner) {
            requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_error_message).text = it
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE
        }
    }

    private fun initBroodmareSubscriber() {
        broodMareViewModel.broodmareLiveData.observe(this.viewLifecycleOwner) {
            // The whole list is replaced and fully rebound, so any search filter is reapplied only
            // on the next keystroke.
            recyclerAdapter?.setBroodmareList(it)
            recyclerAdapter?.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.GONE
        }
    }

    private fun initOnClick() {
        // Example: 3 loaded mares and not premium opens the dialog, 2 opens the add screen. While
        // no list has loaded, value is null and adding is always allowed.
        requireView().findViewById<ImageButton>(R.id.btn_add_broodmare).setOnClickListener {
            //validate premium subscription
            if (broodMareViewModel.broodmareLiveData.value != null &&
                broodMareViewModel.broodmareLiveData.value!!.size >= 3 &&
                !PreferenceManager.getInstance()!!.isPremium
            ) {
                showSubscriptionDialog()

            } else {
                val intent = Intent(activity, AddBroodMareActivity::class.java)
                resultLauncherNew.launch(intent)
            }
        }
    }


    /**
     * Yes opens SubscribeActivity with plain startActivity, so returning from it triggers no
     * reload. Check again re-requests user info and the list, and the premium flag is read again
     * on the next tap. No only dismisses.
     */
    private fun showSubscriptionDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.attention)
            .setMessage(getString(R.string.subscription_required_msg) + " " + getString(R.string.subscription_renew_label))
            .setPositiveButton(R.string.yes) { _, _ ->
                startActivity(Intent(activity, SubscribeActivity::class.java))
            }
            .setNeutralButton(
                R.string.check_again
            ) { _, _ ->
                loadUserInfo()
                loadBroodmareList()
            }
            .setNegativeButton(R.string.no) { _, _ ->
            }
            .show()
    }

    private fun initRecyclerView() {
        val layoutManager = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).layoutManager =
            layoutManager
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // relayout.
        requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).setHasFixedSize(true)
        val dividerItemDecoration = DividerItemDecoration(
            requireContext(),
            layoutManager.orientation
        )
        requireView().findViewById<RecyclerView>(R.id.recycler_female_horse)
            .addItemDecoration(dividerItemDecoration)
        recyclerAdapter = MareRecyclerAdapter(object : MareRecyclerAdapter.OnListItemClickedListener {
            override fun onClick(view: View, position: Int) {
                gotoBroodmareDetails(position)
            }

        })
        requireView().findViewById<RecyclerView>(R.id.recycler_female_horse).adapter =
            recyclerAdapter
    }


    /**
     * position indexes the adapter's current, possibly filtered, items; the details screen
     * receives that item under the "broodmare" extra.
     */
    private fun gotoBroodmareDetails(position: Int) {
        val intent = Intent(activity, BroodMareDetailsActivity::class.java)
        intent.putExtra("broodmare", recyclerAdapter?.getItem(position))
        resultLauncherDetails.launch(intent)
    }
}
