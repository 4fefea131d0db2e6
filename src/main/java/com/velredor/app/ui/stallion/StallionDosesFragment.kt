/*
 * Lets the user change a stallion's available semen doses with minus and plus buttons and then
 * save the new count. newInstance packs the Stallion into the arguments, and onCreate unpacks it
 * and parses its dose string into the availableSemen counter. The buttons change only that counter
 * and the number on screen until save copies it back into the stallion and passes it to this
 * fragment's own StallionViewModel. When that model reports success, the activity's result is set
 * to OK and the back stack is popped through the FRAGMENT_DOSES entry.
 */
package com.velredor.app.ui.stallion

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels

import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.velredor.app.ui.common.BaseFragment

class StallionDosesFragment : BaseFragment() {

    companion object {

        @JvmStatic
        fun newInstance(stallion: Stallion): StallionDosesFragment {
            val myFragment = StallionDosesFragment()
            val args = Bundle()
            // The key is "stallion_id" although the whole Stallion parcel is stored; onCreate
            // reads it back under the same key.
            args.putParcelable("stallion_id", stallion)
            myFragment.arguments = args
            return myFragment
        }
    }

    private lateinit var stallion: Stallion

    /**
     * Working count edited by the buttons; it reaches the stallion only on save, so leaving
     * without saving changes nothing.
     */
    private var availableSemen = 0

    /**
     * Owned by this fragment: a save here must not reach the host screen's observers of the
     * activity's StallionViewModel, which close that screen on success.
     */
    val viewModel: StallionViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            // Throws a null-pointer exception if arguments exist without this parcel, so the
            // fragment is meant to be created through newInstance.
            stallion = it.getParcelable("stallion_id")!!
            // Missing or non-numeric counts become 0: "12" gives 12, while "abc" or null gives 0.
            availableSemen = stallion.available_semen_doses?.toIntOrNull() ?: 0
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_stallion_doses, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initViews()
        initActions()
        initObservers()
    }

    private fun initObservers() {

        viewModel.loadingVisibility.observe(viewLifecycleOwner) {
            if (it) {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE
            }
        }

        viewModel.successMessage.observe(viewLifecycleOwner) {
            showMessageToast(it)
            // The caller's list reloads, as after an edit.
            requireActivity().setResult(Activity.RESULT_OK)

            val fragmentManager: FragmentManager = requireActivity().supportFragmentManager
            // Pops every entry above and including the one named FRAGMENT_DOSES in the activity's
            // manager, unlike the back arrow, which pops a single entry from the parent manager.
            fragmentManager.popBackStack(FRAGMENT_DOSES, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        }

    }

    private fun initViews() {

        // Shows the raw stored string, not the parsed counter, so an unparseable value stays
        // visible until the first button press: "abc" is shown, then plus shows 1.
        requireView().findViewById<TextView>(R.id.tv_doses_available).text = stallion.available_semen_doses ?: "0"

        requireView().findViewById<TextView>(R.id.tv_doses_used).text = stallion.used_semen_doses ?: "0"

        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(R.string.stallion_horse)
    }

    private fun initActions() {


        // Subtraction
        requireView().findViewById<Button>(R.id.btn_minus).setOnClickListener {
            // At 0 a press only re-renders 0, so the count never goes negative.
            if (availableSemen > 0) {
                availableSemen -= 1
            }

            requireView().findViewById<TextView>(R.id.tv_doses_available).text =
                availableSemen.toString()
        }

        // Addition
        requireView().findViewById<Button>(R.id.btn_plus).setOnClickListener {
            availableSemen += 1


            requireView().findViewById<TextView>(R.id.tv_doses_available).text =
                availableSemen.toString()
        }

        // Save stallion info
        requireView().findViewById<Button>(R.id.btn_save_semen).setOnClickListener {
            updateDoses()
        }

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Navigate back
            parentFragmentManager.popBackStack()
        }

    }

    private fun updateDoses() {

        // Changes the fragment's own stallion before sending it, so the new count stays in that
        // object even if the update fails.
        stallion.available_semen_doses = availableSemen.toString()

        viewModel.updateStallion(stallion)

    }

}
