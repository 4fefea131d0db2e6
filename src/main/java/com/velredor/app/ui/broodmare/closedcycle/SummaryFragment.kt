/*
 * Shows a read-only summary of one estrous cycle, with stallion and broodmare details, semen type,
 * ovulation and diagnosis. newInstance packs the cycle and broodmare into the arguments Bundle,
 * onCreate unpacks them, and onViewCreated fills the text views. It then observes the view model's
 * pregnancy cycle list and asks it to load the broodmare's cycles. A matching pregnancy cycle can
 * overwrite the two dates.
 */
package com.velredor.app.ui.broodmare.closedcycle

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.util.Utils
import kotlin.jvm.JvmStatic

/**
 * Keys shared by newInstance and onCreate: ARG_PARAM1 holds the estrous cycle and ARG_PARAM2 holds
 * the broodmare.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class SummaryFragment : Fragment() {

    /**
     * Stays null when no arguments were set, and then onViewCreated leaves the detail views at
     * their layout values.
     */
    private var estrousCycle: EstrousCycle? = null
    private var broodmare: Broodmare? = null
    private val pregnancyCycleVM: PregnancyCycleViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            estrousCycle = it.getParcelable(ARG_PARAM1)
            broodmare = it.getParcelable(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.cycle_summary_sheet)
        // The broodmare fields are set only inside this block, so without an estrous cycle they
        // stay unfilled even when a broodmare was passed.
        estrousCycle?.let { it ->
            requireView().findViewById<TextView>(R.id.tv_stallion_name).text = it.stallion_match?.name
            requireView().findViewById<TextView>(R.id.tv_stallion_race).text = it.stallion_match?.race
            requireView().findViewById<TextView>(R.id.tv_stallion_birth_yr).text = it.stallion_match?.birth_year
            requireView().findViewById<TextView>(R.id.tv_stallion_mantle).text = it.stallion_match?.mantle
            requireView().findViewById<TextView>(R.id.tv_stallion_document).text = it.stallion_match?.document
            requireView().findViewById<TextView>(R.id.tv_broodmare_name).text = broodmare?.name
            requireView().findViewById<TextView>(R.id.tv_broodmare_race).text = broodmare?.race
            requireView().findViewById<TextView>(R.id.tv_broodmare_birth_yr).text = broodmare?.birth_year
            requireView().findViewById<TextView>(R.id.tv_broodmare_mantle).text = broodmare?.mantle
            requireView().findViewById<TextView>(R.id.tv_broodmare_document).text = broodmare?.document
            // A null semen type leaves the view untouched. If Utils finds no string resource for
            // the name, the raw type text is shown instead.
            it.stallion_match?.semen_type?.let { type ->
                Utils.getStringResourceByName(type)?.let { semen_label ->
                    requireView().findViewById<TextView>(R.id.tv_semen_type).setText(semen_label)
                } ?: requireView().findViewById<TextView>(R.id.tv_semen_type).setText(type)
            }
            // open_date is the ovulation value until the pregnancy cycle observer replaces it.
            requireView().findViewById<TextView>(R.id.tv_ovulation).text = it.open_date
            requireView().findViewById<TextView>(R.id.tv_diagnosis).text = it.diagnosis
        }

        // Non-blank dates from the matching pregnancy cycle replace the estrous cycle values
        pregnancyCycleVM.pregnancyCycleList.observe(viewLifecycleOwner, Observer { list ->
            val pc_cycle = list.find { it.estrous_cycle == estrousCycle?.id }
            // find takes only the first cycle whose estrous_cycle equals this cycle's id, and a
            // null or blank date keeps the value set above.
            pc_cycle?.ovulation_date?.takeIf { it.isNotBlank() }?.let {
                requireView().findViewById<TextView>(R.id.tv_ovulation).text = it
            }
            pc_cycle?.diagnosis_date?.takeIf { it.isNotBlank() }?.let {
                requireView().findViewById<TextView>(R.id.tv_diagnosis).text = it
            }
        })
        // Without a broodmare id no load is requested, so the dates come only from the estrous
        // cycle unless the view model already holds a list.
        broodmare?.id?.let {
            pregnancyCycleVM.getPregnancyCycleByBroodmare(it)
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Goes back to the previous entry on the parent fragment manager's back stack.
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: EstrousCycle?, broodmare: Broodmare?) =
            SummaryFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                    putParcelable(ARG_PARAM2, broodmare)

                }
            }
    }
}
