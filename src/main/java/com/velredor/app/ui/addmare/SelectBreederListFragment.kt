/*
 * Shows a searchable list of breeders, either for the user's team or for the user alone when they
 * have no team, and lets them pick one while adding a broodmare. onViewCreated builds the
 * RecyclerView and adapter first, then attaches LiveData observers on a fragment-scoped
 * BreederViewModel, then starts the load, so results always reach an existing adapter. Tapping a
 * row adds SelectBreederFragment on the back stack. An empty result offers, once, to create a
 * breeder in AddBreederActivity, whose returned breeder goes to the activity-scoped
 * AddBroodmareViewModel before this screen is popped.
 */
package com.velredor.app.ui.addmare

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.BreederRecyclerAdapter
import com.velredor.app.data.model.Breeder
import com.velredor.app.ui.breeder.BreederViewModel
import com.velredor.app.ui.breeder.BreederViewModelFactory
import com.velredor.app.ui.breeder.addbreeder.AddBreederActivity
import com.velredor.app.util.CustomTextWatcher
import com.velredor.app.util.Utils
import kotlin.jvm.JvmStatic

class SelectBreederListFragment : Fragment() {

    /**
     * Null until initRecyclerView runs, so the safe calls on it do nothing before the view exists.
     */
    var recyclerAdapter: BreederRecyclerAdapter? = null

    /**
     * Set before the dialog opens so an empty list prompts at most once per fragment instance,
     * even when a later reload is empty again.
     */
    private var emptyAlertShown: Boolean = false

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

    }

    /**
     * Scoped to the activity, so a breeder set here is seen by any other fragment of that activity
     * using the same view model.
     */
    private val addBroodmareViewModel: AddBroodmareViewModel by viewModels({ requireActivity() })

    private fun loadBreederList() {
        val user = Utils.getUser()
        val teamId = user.team_id
        // Null, empty and "0" all mean no team: team_id "12" loads by team, while "0" loads by the
        // user's own id. If that id is also null, no request is made.
        if (!teamId.isNullOrEmpty() && teamId != "0"){
            breederViewModel.getBreederByTeam(teamId)
        }else{
            user.id?.let { breederViewModel.getBreederByOwner(it) }
        }
    }

    private fun initMessageSubscriber() {
        // The progress layout and the list are shown alternately, never together, while a request
        // runs.
        breederViewModel.loadingVisibility.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                (requireView().findViewById<RelativeLayout>(R.id.rl_progress)).visibility = View.VISIBLE
                (requireView().findViewById<RecyclerView>(R.id.recycler_farm)).visibility = View.GONE
            } else {
                (requireView().findViewById<RelativeLayout>(R.id.rl_progress)).visibility = View.GONE
                (requireView().findViewById<RecyclerView>(R.id.recycler_farm)).visibility = View.VISIBLE
            }
        }

        // Any error replaces the list with the message text.
        breederViewModel.errorMessage.observe(viewLifecycleOwner) { errorMessage ->
            (requireView().findViewById<RecyclerView>(R.id.recycler_farm)).visibility = View.GONE
            (requireView().findViewById<TextView>(R.id.tv_error_message)).visibility = View.VISIBLE
            (requireView().findViewById<TextView>(R.id.tv_error_message)).text = errorMessage
        }
    }

    private fun initBreederSubscriber() {
        breederViewModel.breederListLiveData.observe(viewLifecycleOwner) { breederList ->
            recyclerAdapter?.setBreederList(breederList)
            // The whole list is redrawn because the adapter gets a new data set rather than
            // item-level changes.
            recyclerAdapter?.notifyDataSetChanged()
            // Offer to create a breeder once when the list comes back empty
            if (breederList.isEmpty() && !emptyAlertShown) {
                emptyAlertShown = true
                showConfirmInsertBreederDialog()
            }
        }
    }

    /**
     * Registered as a property initializer, because the Activity Result API requires registration
     * before the fragment reaches STARTED.
     */
    private val addBreederLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled add leaves this list open; an add whose result carries no "breeder" extra
        // reloads it, so the new breeder can be picked.
        if (it.resultCode == Activity.RESULT_OK) {
            val breeder = it.data?.getParcelableExtra<Breeder>("breeder")
            if (breeder == null) loadBreederList()
            breeder?.let {
                addBroodmareViewModel.setBreeder(it)
                // Storing the breeder before popping means the previous screen finds the selection
                // already set when it returns.
                requireActivity().supportFragmentManager.popBackStack()
            }
        }
    }

    private fun showConfirmInsertBreederDialog() {
        val builder = AlertDialog.Builder(requireContext())
        builder.setTitle(R.string.alert_title_attention)
        builder.setMessage(R.string.alert_message_confirm_insert_breeder)
        // Yes opens the add screen, whose result comes back through addBreederLauncher. No leaves
        // this list altogether.
        builder.setPositiveButton(R.string.yes) { _, _ ->
            var addBreederIntent = Intent(requireActivity(), AddBreederActivity::class.java)
            addBreederLauncher.launch(addBreederIntent)
        }
        builder.setNegativeButton(R.string.no) { _, _ ->
            requireActivity().supportFragmentManager.popBackStack()
        }
        builder.show()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_breeder_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initRecyclerView()
        initOnClick()
        initBreederSubscriber()
        initMessageSubscriber()
        // Runs last, after the adapter and observers exist, so the first emitted list is not
        // missed.
        loadBreederList()

        (requireView().findViewById<TextView>(R.id.txtTitle)).text = getString(R.string.select_breeder)
        (requireView().findViewById<ImageView>(R.id.iv_back)).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }

        initSearch()
    }

    private fun initSearch() {
        requireView().findViewById<EditText>(R.id.et_breeder_search).addTextChangedListener(object :
            CustomTextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The adapter's own Filter does the matching, and every keystroke re-filters from
                // the typed text.
                recyclerAdapter?.filter?.filter(s)
            }
        })
    }

    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).setHasFixedSize(true)
        recyclerAdapter = BreederRecyclerAdapter(object : BreederRecyclerAdapter.OnListItemClickedListener {
            override fun onClick(view: View) {
                // The tapped row view is turned back into an adapter position, and that position
                // picks the breeder that is passed on.
                val pos = requireView().findViewById<RecyclerView>(R.id.recycler_farm).getChildAdapterPosition(view)
                val breeder = recyclerAdapter!!.getItem(pos)

                gotoBreederDetails(breeder)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).adapter = recyclerAdapter
    }

    /**
     * Built lazily with this fragment's viewModelStore, so it is created on first use in
     * initBreederSubscriber and is scoped to this fragment rather than the activity.
     */
    private val breederViewModel: BreederViewModel by lazy {
        ViewModelProvider(
            viewModelStore,
            BreederViewModelFactory()
        )[BreederViewModel::class.java]
    }

    private fun gotoBreederDetails(breeder: Breeder?) {

        val breederFragmentObj = SelectBreederFragment.newInstance(breeder)
        // The first two animations play when SelectBreederFragment opens, and the system slide
        // pair plays when the back stack is popped.
        requireActivity().supportFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .add(R.id.fl_new_broodmare_holder, breederFragmentObj, "select_breeder")
            .addToBackStack("select_breeder")
            .commit()
    }

    private fun initOnClick() {
    }


    companion object {
        @JvmStatic
        fun newInstance() = SelectBreederListFragment().apply {
            // Gives the fragment an empty arguments bundle, since no extra arguments are passed
            // in.
            arguments = Bundle()
        }
    }
}
