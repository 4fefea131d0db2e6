/*
 * Shows the current user's stallions in a searchable list and opens screens to add a stallion,
 * view one or subscribe. onViewCreated builds the RecyclerView adapter first, then attaches
 * observers to a fragment-scoped StallionViewModel, and only then starts the loads, so the adapter
 * exists before any list arrives. The list is fetched by team when the user has one and by owner
 * id otherwise. It is reloaded whenever the add or details activity returns RESULT_OK. Adding is
 * replaced by a subscription dialog once three or more stallions are loaded and the user is not
 * premium.
 */
package com.velredor.app.ui.stallion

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
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.adapter.StallionRecyclerAdapter
import com.velredor.app.data.PreferenceManager
import com.velredor.app.ui.settings.SettingsViewModel
import com.velredor.app.ui.settings.SettingsViewModelFactory
import com.velredor.app.ui.settings.SubscribeActivity
import com.velredor.app.ui.stallion.addstallion.AddStallionActivity
import com.velredor.app.util.CustomTextWatcher
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils

class StallionFragment : Fragment() {


    var recyclerAdapter: StallionRecyclerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_stallion_horse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The order matters: the adapter exists before the list observer can deliver data, and the
        // observers are attached before getStallions starts loading.
        initRecyclerView()
        initOnClick()
        initStallionObserver()
        initMessageObserver()
        loadUserInfo()
        getStallions()
        initSearch()
    }

    private fun initSearch() {
        requireView().findViewById<EditText>(R.id.et_breeder_search).addTextChangedListener(
            object : CustomTextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Filters the adapter on every text change; a null s becomes the string "null"
                    // through Kotlin's nullable toString.
                    recyclerAdapter?.filter(s.toString())
                }
            }
        )
    }

    private val settingsModel: SettingsViewModel by viewModels { SettingsViewModelFactory() }

    private fun loadUserInfo() {
        // Requests user info only when the stored user has an id; nothing in this fragment
        // observes the result.
        Utils.getUser().id?.let { settingsModel.getUserInfo(it) }
    }

    /**
     * Scoped to this fragment's own viewModelStore, so it is a different instance from the ones
     * the details screens use.
     */
    val stallionViewModel: StallionViewModel
            by lazy { ViewModelProvider(viewModelStore, StallionListViewModelFactory()).get(StallionViewModel::class.java) }


    /**
     * Both launchers are created as property initializers because registerForActivityResult must
     * run before the fragment is started; each one reloads the list only on RESULT_OK.
     */
    private val resultLauncherAddStallion = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Reload all Stallions
            getStallions()
        }
    }

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Reload all Stallions
            getStallions()
        }
    }

    private fun getStallions() {
        val user = Utils.getUser()
        val teamId = user.team_id
        // A team id of null, "" or "0" counts as no team: team_id "0" with id "7" loads by owner
        // "7", and with no id either nothing is requested and the list keeps its last state.
        if (!teamId.isNullOrEmpty() && teamId != "0") {
            stallionViewModel.getStallionByTeam(teamId)
        } else {
            user.id?.let {
                stallionViewModel.getStallionByOwner(it)
            }
        }

    }

    private fun initMessageObserver() {

        // Progress and list are never shown together: true shows the progress bar and hides the
        // list, and false shows the list and hides the bar through UIUtils.
        stallionViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            if (it) {
                requireView().findViewById<ProgressBar>(R.id.progress_stallion).visibility =
                    View.VISIBLE
                requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).visibility =
                    View.GONE
            } else {
                requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).visibility =
                    View.VISIBLE
                UIUtils.hideView(requireView().findViewById<ProgressBar>(R.id.progress_stallion))
            }
        }

        // Any error hides the list and shows the fixed error view without the message text; the
        // next list update hides that view again.
        stallionViewModel.errorMessage.observe(viewLifecycleOwner) {
            requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).visibility =
                View.GONE
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE
        }
    }

    private fun initStallionObserver() {
        stallionViewModel.stallionListLiveData.observe(viewLifecycleOwner) {
            // The whole list is replaced and redrawn on every update.
            recyclerAdapter?.setStallionList(it)
            recyclerAdapter?.notifyDataSetChanged()
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.GONE
        }
    }

    private fun initOnClick() {
        requireView().findViewById<ImageButton>(R.id.btn_add_stallion).setOnClickListener {
            val stallions = stallionViewModel.stallionListLiveData.value
            // A list that has not loaded yet (null) lets the add screen open; with 3 stallions
            // loaded and no premium the dialog appears, and with 2 the add screen opens.
            if (stallions != null && stallions.size >= 3 && !PreferenceManager.getInstance().isPremium) {
                showSubscriptionDialog()
            } else {
                val intent = Intent(requireActivity(), AddStallionActivity::class.java)
                resultLauncherAddStallion.launch(intent)
            }
        }
    }
    private fun showSubscriptionDialog() {
        val message =
            getString(R.string.subscription_required_msg) + " " + getString(R.string.subscription_renew_label)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.attention)
            .setMessage(message)
            .setPositiveButton(R.string.yes) { _, _ ->
                val resultIntent = Intent(requireActivity(), SubscribeActivity::class.java)
                // Started without a result callback, so coming back from the subscription screen
                // neither reloads the list nor re-checks the limit.
                startActivity(resultIntent)
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }


    private fun initRecyclerView() {
        val linearLayout = LinearLayoutManager(requireContext())
        requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).layoutManager =
            linearLayout
        // Tells the RecyclerView that changes to its items do not change its own size, so it can
        // skip measuring itself again.
        requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).setHasFixedSize(true)

        // The divider follows the layout manager's orientation, which is vertical by default.
        val itemDecor = DividerItemDecoration(requireContext(), linearLayout.orientation)
        requireView().findViewById<RecyclerView>(R.id.recycler_male_horse)
            .addItemDecoration(itemDecor)

        recyclerAdapter =
            StallionRecyclerAdapter(object : StallionRecyclerAdapter.OnListItemClickedListener {
                override fun onClick(view: View, position: Int) {
                    gotoStallionDetails(position)
                }
            }
            )

        requireView().findViewById<RecyclerView>(R.id.recycler_male_horse).adapter =
            recyclerAdapter

    }

    private fun gotoStallionDetails(position: Int) {
        val stallion = recyclerAdapter?.getItem(position)
        // The stallion is sent under the extra key "stallion", and the result comes back through
        // resultLauncher, which reloads the list on RESULT_OK.
        val intent = Intent(requireActivity(), StallionDetailsActivity::class.java)
        intent.putExtra("stallion", stallion)
        resultLauncher.launch(intent)
    }
}
