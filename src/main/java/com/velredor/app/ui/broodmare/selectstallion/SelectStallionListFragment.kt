/*
 * Shows the stallions for the current user as a tappable list and opens the detail screen for the
 * one picked. onViewCreated wires the title, the back button and the RecyclerView adapter,
 * subscribes to the StallionViewModel's loading, error and list LiveData, then asks that ViewModel
 * for stallions by team or by owner. Results arrive only through those subscriptions, which toggle
 * the progress panel, the error text and the list contents. The adapter is shared by the list
 * subscriber and the row click handler, which indexes into its current list.
 */
package com.velredor.app.ui.broodmare.selectstallion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velredor.app.R
import com.velredor.app.adapter.StallionRecyclerAdapter
import com.velredor.app.data.model.Stallion
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.stallion.StallionListViewModelFactory
import com.velredor.app.ui.stallion.StallionViewModel
import com.velredor.app.util.Utils

class SelectStallionListFragment : BaseFragment() {

    /**
     * Built lazily on first access, which is in initStallionSubscriber. It comes from this
     * fragment's own viewModelStore, so the ViewModel lives with this fragment and is not shared
     * with the activity.
     */
    private val stallionViewModel: StallionViewModel by lazy {
        ViewModelProvider(viewModelStore, StallionListViewModelFactory()).get(StallionViewModel::class.java)
    }

    /**
     * Null until initRecyclerView runs. The list subscriber uses a safe call, so any list
     * delivered before this is set would be dropped silently.
     */
    var recyclerAdapter: StallionRecyclerAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_select_stallion, container, false)
    }

    /**
     * Team takes precedence: a non-empty team_id other than "0" loads by team. Otherwise it loads
     * by owner id, and a null id makes no request, so the list stays empty.
     */
    private fun loadStallionList() {
        val user = Utils.getUser()
        val team_id = user.team_id
        if (!team_id.isNullOrEmpty() && team_id != "0") {
            stallionViewModel.getStallionByTeam(team_id);
        } else {
            val userId = user.id;
            if (userId != null){
                stallionViewModel.getStallionByOwner(userId);
            }
        }
    }

    private fun initMessageSubscriber() {
        // The progress panel and the list are mutually exclusive: while loading, only rl_progress
        // shows, and when loading ends, only recycler_farm shows.
        stallionViewModel.loadingVisibility.observe(viewLifecycleOwner, Observer { isLoading ->
            if (isLoading) {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE;
                requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility = View.GONE;
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE;
                requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility = View.VISIBLE;
            }
        })



        // An error hides the list and shows the message in tv_error_message.
        stallionViewModel.errorMessage.observe(viewLifecycleOwner, Observer<String?> { s ->
            requireView().findViewById<RecyclerView>(R.id.recycler_farm).visibility = View.GONE;
            requireView().findViewById<TextView>(R.id.tv_error_message).visibility = View.VISIBLE;
            requireView().findViewById<TextView>(R.id.tv_error_message).text = s;
        })
    }

    private fun initStallionSubscriber() {
        // Each emission replaces the adapter's whole list and redraws every row, not only the
        // changed ones.
        stallionViewModel.stallionListLiveData.observe(viewLifecycleOwner, Observer<ArrayList<Stallion>> { stallions ->

            recyclerAdapter?.horseList = stallions
            recyclerAdapter?.notifyDataSetChanged()

        })
    }

    /**
     * Order matters: the adapter must exist before the list subscriber can fill it. Both
     * subscribers are attached before loadStallionList, so its loading, error and list results
     * reach the view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView();
        initRecyclerView();
        initOnClick();
        initStallionSubscriber();
        initMessageSubscriber();
        loadStallionList();
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(R.string.stallion_horse);
    }


    private fun initRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).setHasFixedSize(true)
        recyclerAdapter = StallionRecyclerAdapter(object : StallionRecyclerAdapter.OnListItemClickedListener {
            override fun onClick(view: View, position: Int) {
                // Reads the tapped row's position back from the RecyclerView for the clicked view,
                // ignoring the position argument, and uses it as an index into the adapter's
                // horseList.
                val adapterPosition = requireView().findViewById<RecyclerView>(R.id.recycler_farm).getChildAdapterPosition(view)
                val stallion = recyclerAdapter!!.horseList[adapterPosition]
                gotoStallionDetails(stallion)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.recycler_farm).adapter = recyclerAdapter
    }

    private fun gotoStallionDetails(stallion: Stallion) {
        // Shows the detail screen in fl_new_estrous_holder under the tag "select_breeder".
        doFragmentTransaction(SelectStallionDetailsFragment.newInstance(stallion) ,R.id.fl_new_estrous_holder,"select_breeder")
    }

    private fun initOnClick() {
        // Back pops the parent fragment manager's back stack rather than the activity's.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { parentFragmentManager.popBackStack() }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment SelectStallionListFragment.
         */

        @JvmStatic
        fun newInstance(): SelectStallionListFragment {
            // The arguments bundle is empty because the fragment takes no parameters.
            val fragment = SelectStallionListFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
