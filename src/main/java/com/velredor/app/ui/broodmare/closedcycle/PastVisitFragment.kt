/*
 * Shows a closed estrous cycle as a read-only screen. The cycle and broodmare come in through the
 * arguments. View setup fills in the notes, stallion, semen type and pregnancy icon, and wires
 * buttons that swap treatment, therapy and summary fragments into fl_past_visit_cycle. After the
 * view exists, the cycle is handed to EstrousCycleViewModel, observers are registered and a
 * therapy lookup starts. A non-empty cycle list then triggers a visit fetch by cycle id, and the
 * visits fill the recycler adapter.
 */
package com.velredor.app.ui.broodmare.closedcycle

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.OnPastClosedVisitItemClickListener
import com.velredor.app.adapter.PastEcVisitsRecyclerAdapter
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.Therapy
import com.velredor.app.ui.broodmare.estrascycle.EcVisitViewModel
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.broodmare.therapy.TherapyDetailsFragment
import com.velredor.app.ui.broodmare.therapy.TherapyViewModel
import com.velredor.app.ui.broodmare.treatments.TreatmentFragment
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.Utils
import kotlin.jvm.JvmStatic

class PastVisitFragment : BaseFragment(), OnPastClosedVisitItemClickListener {

    /**
     * Read from "param1" in onCreate. Later code force-unwraps both this value and its id, so the
     * fragment must be built through newInstance with a cycle that has an id.
     */
    private var estrousCycle: EstrousCycle? = null
    private var broodmare: Broodmare? = null
    private val therapyViewModel: TherapyViewModel by viewModels()
    private val estrousCycleViewModel: EstrousCycleViewModel by viewModels()
    private val viewModelEcVisit: EcVisitViewModel by viewModels()
    /**
     * Stays null until the therapy observer receives a non-empty list, and until then the therapy
     * button does nothing.
     */
    private var therapy: Therapy? = null
    /**
     * Assigned in initView, so any observer that touches it must be registered after initView
     * runs.
     */
    private lateinit var ecVisitRecyclerAdapter: PastEcVisitsRecyclerAdapter


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            estrousCycle = it.getParcelable("param1")
            broodmare = it.getParcelable("param2")

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_past_cycler, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first because it creates ecVisitRecyclerAdapter, which the visit observer uses, and
        // because requireView only succeeds once onCreateView has returned the layout.
        initView()
        estrousCycleViewModel.setEstrousCycle(estrousCycle!!)
        initEstrousCycleObservers()
        initTherapyViewModelObserver()
        initVisitListObserver()
        // The request goes out after initTherapyViewModelObserver has attached, so its result
        // reaches the observer that stores it.
        getTherapy(estrousCycle!!)
    }

    private fun initEstrousCycleObservers() {
        // Visits are fetched only when the cycle list is non-empty. An empty list triggers no
        // fetch, leaving the visit list and the placeholder as they were.
        estrousCycleViewModel.estrousCycleListLive.observe(viewLifecycleOwner) {
            if (it.isNotEmpty()) {
                estrousCycleViewModel.getVisitList(estrousCycle!!.id!!)
            }
        }
        estrousCycleViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            toggleProgressVisibility(it)
        }
        estrousCycleViewModel.errorLiveData.observe(viewLifecycleOwner) {
            showMessageToast(it)
        }
    }

    private fun initVisitListObserver() {
        estrousCycleViewModel.visitListLive.observe(viewLifecycleOwner) { visits ->
            if (visits.isNotEmpty()) {
                // The whole list is replaced and fully redrawn, since there is no per-item
                // diffing.
                ecVisitRecyclerAdapter.setVisits(visits)
                ecVisitRecyclerAdapter.notifyDataSetChanged()
                requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility = View.GONE

            } else {
                // An empty result shows the placeholder but does not clear rows the adapter
                // already holds.
                requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility =
                    View.VISIBLE


            }
        }
        // A visit load error also shows the placeholder without clearing existing rows.
        estrousCycleViewModel.errorVisitLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility = View.VISIBLE
        }

    }


    private fun initTherapyViewModelObserver() {
        therapyViewModel.therapyListLiveData.observe(viewLifecycleOwner) {
            if (it.isNotEmpty()) {
                // Only the first therapy is kept. For example, a list of three therapies leaves
                // therapy pointing at index 0 and ignores the other two.
                therapy = it[0]
            }
        }
    }

    private fun initView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).layoutManager =
            LinearLayoutManager(activity as Context)
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).setHasFixedSize(
            false
        )
        ecVisitRecyclerAdapter = PastEcVisitsRecyclerAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).adapter =
            ecVisitRecyclerAdapter
        requireView().findViewById<Button>(R.id.btn_treatments).setOnClickListener {
            doFragmentTransition(
                TreatmentFragment.newInstance(
                    estrousCycle!!.id!!,
                    true
                )
            )
        }
        requireView().findViewById<Button>(R.id.btn_therapy).setOnClickListener {
            // A tap before the therapy has loaded is silently ignored.
            therapy?.let { therapy ->
                doFragmentTransition(
                    TherapyDetailsFragment.newInstance(
                        therapy,
                        false
                    )
                )
            }
        }

        requireView().findViewById<TextView>(R.id.tv_note).text = estrousCycle!!.notes
        // The stallion name and semen type are set only when a match exists; otherwise the
        // layout's default text stays.
        if (estrousCycle!!.stallion_match != null) {
            requireView().findViewById<TextView>(R.id.tv_stallion_name).text =
                estrousCycle!!.stallion_match!!.name
            if (estrousCycle!!.stallion_match!!.semen_type != null) {
                // The semen type value is looked up as a string resource name. If no resource
                // matches, the raw value is shown instead.
                val semenTypeResource = Utils.getStringResourceByName(
                    estrousCycle!!.stallion_match!!.semen_type!!
                )
                if (semenTypeResource != null) {
                    requireView().findViewById<TextView>(R.id.tv_semen_type).text =
                        semenTypeResource
                } else {
                    requireView().findViewById<TextView>(R.id.tv_semen_type).text =
                        estrousCycle!!.stallion_match!!.semen_type
                }
            }
        }
        // The outcome icon is chosen from isPregnant: a happy smiley when true, a sad one
        // otherwise.
        if (estrousCycle!!.isPregnant()) {
            requireView().findViewById<ImageView>(R.id.iv_pregnant_outcome)
                .setImageResource(R.mipmap.happy_smiley)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_pregnant_outcome)
                .setImageResource(R.mipmap.sad_smiley)
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Back closes the whole hosting activity rather than popping a fragment.
            requireActivity().finish()
        }

        requireView().findViewById<Button>(R.id.btn_summary).setOnClickListener {
            // The broodmare may be null here, because newInstance accepts a nullable one.
            doFragmentTransition(SummaryFragment.newInstance(estrousCycle, broodmare))
        }

    }

    private fun getTherapy(ecCycle: EstrousCycle) {
        therapyViewModel.getTherapyByEsCycleId(ecCycle.id!!)
    }

    /**
     * The adapter's click callbacks are left empty, so tapping a visit row, its AI control or its
     * therapy control has no effect.
     */
    override fun onClick(view: View, position: Int) {
    }

    override fun onAiClicked(view: View, position: Int) {
    }

    override fun onTherapyClicked(view: View, position: Int) {
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: EstrousCycle, param2: Broodmare?) =
            PastVisitFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param1", param1)
                    putParcelable("param2", param2)
                }
            }
    }

    private fun toggleProgressVisibility(progress: Boolean) {
        // Passes the main scroll view and the progress layout, together with the flag, to the base
        // class's showProgress.
        showProgress(requireView().findViewById<NestedScrollView>(R.id.sv_main_past_cycle), requireView().findViewById<RelativeLayout>(R.id.rl_progress),progress)
    }

    private fun doFragmentTransition(nextFrag: Fragment) {
        // Every transition from this screen uses the same container and the same
        // "param1_seed_selection" tag.
        super.doFragmentTransaction(nextFrag, R.id.fl_past_visit_cycle, "param1_seed_selection")
    }
}
