/*
 * Form screen that either creates a new treatment or edits an existing one for an estrous cycle,
 * optionally tied to a visit. newInstance packs the arguments, onCreate unpacks them, and
 * onViewCreated fills in the fields, wires the buttons and starts observing the fragment-scoped
 * view model. Tapping save runs validate, then getTreatment builds the record, and it goes to
 * addTreatment or updateTreatment depending on whether an existing treatment was passed in. When
 * the view model posts its message, the screen shows a toast, pops itself off the back stack and
 * asks the activity-scoped view model to reload treatments for the cycle.
 */
package com.velredor.app.ui.broodmare.treatments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.Treatment
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils

class AddTreatmentFragment : Fragment() {

    // Shared with the activity so the treatment list can be refreshed after saving
    private val treatmentViewModelShared by viewModels<TreatmentViewModel>({ requireActivity() })
    /**
     * Fragment-scoped instance that performs the add or update and drives the toast, progress and
     * close observers.
     */
    private val treatmentViewModel by viewModels<TreatmentViewModel>()

    /**
     * Non-null only in edit mode. This choice picks update over add when saving.
     */
    private var treatmentEdit: Treatment? = null
    /**
     * Counter behind the plus and minus buttons, written into the dose field as text.
     */
    private var dosage = 0
    private var estrousCycleId: String? = ""
    /**
     * "0" is the marker for "no visit" and becomes null in the saved treatment.
     */
    private var ecVisitId: String = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            treatmentEdit = it.getParcelable(ARG_PARAM1)
            estrousCycleId = it.getString(ARG_PARAM2)
            ecVisitId = it.getString(ARG_PARAM3, "0")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_treatments, container, false)
    }

    /**
     * bindDataIfAvailable must run before initView because initView writes dosage into the dose
     * field. For example, an edited treatment with doses "3" sets dosage to 3, so the field still
     * shows "3" afterwards.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindDataIfAvailable()
        initView()
        initObservers()
    }

    private fun initObservers() {
        treatmentViewModel.errorLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
        })
        treatmentViewModel.loadingVisibility.observe(viewLifecycleOwner, {
            showProgress(it)
        })
        // A message is only posted after a save, so it is also the signal to close the form.
        treatmentViewModel.messageLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
            goBack()
            //to enable fresh data
            treatmentViewModelShared.getTreatmentByEstrousCycleId(estrousCycleId!!)
        })
    }

    private fun goBack() = parentFragmentManager.popBackStack()

    private fun showMessageToast(message: String?) {
        Toast.makeText(requireContext(), message ?: "", Toast.LENGTH_SHORT).show()
    }

    /**
     * Hides the form while a request is in flight so it cannot be submitted twice, and restores it
     * afterwards.
     */
    private fun showProgress(progress: Boolean) {
        if (progress) {
            requireView().findViewById<LinearLayout>(R.id.sv_main_treatment).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<LinearLayout>(R.id.sv_main_treatment).visibility =
                View.VISIBLE
            UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))
        }
    }

    private fun initView() {

        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.add_treatment)
        requireView().findViewById<EditText>(R.id.et_drug_dose).setText(dosage.toString())

        requireView().findViewById<Button>(R.id.btn_add_treatment).setOnClickListener {
            if (validate()) attemptSaveTreatment()
        }

        requireView().findViewById<ImageView>(R.id.tv_increase_drug_dose).setOnClickListener {
            dosage += 1;updateDosageView()
        }
        requireView().findViewById<ImageView>(R.id.tv_decrease_drug_dose).setOnClickListener {
            // The lower bound keeps the counter from going below zero.
            if (dosage > 0) {dosage -= 1;updateDosageView()}
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { goBack() }
    }

    private fun attemptSaveTreatment() {
        val createdTreatment = getTreatment()
        if (treatmentEdit == null){
            treatmentViewModel.addTreatment(createdTreatment)
        } else {
            treatmentViewModel.updateTreatment(createdTreatment)
        }
    }

    /**
     * Builds the Treatment from the current field text. It assumes validate has already passed.
     */
    private fun getTreatment(): Treatment {
        val drugName = requireView().findViewById<EditText>(R.id.et_treatment_name).text.toString()
        val drugDose = requireView().findViewById<EditText>(R.id.et_drug_dose).text.toString().trim()
        // Converts a decimal comma to a dot, so "12,5" is stored as "12.5". This matches the
        // conversion validate uses in its numeric check.
        val drugPrice: String = requireView().findViewById<EditText>(R.id.et_drug_dose_price).text.toString().trim().replace(",",".")

        var ownerId = Utils.getUser().id!!

        var treatmentId = "0"
        // In edit mode the id, cycle and owner come from the existing record instead of the
        // arguments and the current user. The owner falls back to the current user only when the
        // record's owner is null.
        if (treatmentEdit != null){
            treatmentId = treatmentEdit!!.id ?: "0"
            // This overwrites the field, so the refresh in initObservers reloads the list for the
            // edited treatment's own cycle.
            estrousCycleId = treatmentEdit!!.es_cycle
            ownerId = treatmentEdit!!.owner ?: ownerId
        }

        val visitId = if (ecVisitId != "0") ecVisitId else null

        return Treatment(treatmentId, ownerId, drugDose, drugName, estrousCycleId,visitId, "", drugPrice, null)
    }

    private fun updateDosageView() {
        requireView().findViewById<EditText>(R.id.et_drug_dose).setText(dosage.toString())
    }

    private fun bindDataIfAvailable() {
        treatmentEdit?.let { treatmentData ->
            requireView().findViewById<EditText>(R.id.et_treatment_name).setText(treatmentData.name)
            requireView().findViewById<EditText>(R.id.et_drug_dose).setText(treatmentData.doses ?: "0")
            requireView().findViewById<EditText>(R.id.et_drug_dose_price).setText(treatmentData.cost ?: "")
            // Only a dose that parses as an integer updates the counter. Otherwise dosage stays 0.
            treatmentData.doses?.toIntOrNull()?.let {dosage = it}
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, marking that field and
     * focusing it. Empty name, dose and price are checked first. After that, the dose must parse
     * as an integer and the price as a decimal, with a comma accepted.
     */
    private fun validate(): Boolean {
        with(getViewTreatmentName()) {
            when {
                isEmpty() -> {
                    requireView().findViewById<EditText>(R.id.et_treatment_name).setError(getString(R.string.empty_field))
                    requireView().findViewById<EditText>(R.id.et_treatment_name).requestFocus()
                    return false
                }
                else -> {}
            }
        }
        with(getViewDoses()){
            when{
                isEmpty() -> {
                    requireView().findViewById<EditText>(R.id.et_drug_dose).setError(getString(R.string.empty_field))
                    requireView().findViewById<EditText>(R.id.et_drug_dose).requestFocus()
                    return false
                }
                else -> {}
            }
        }
        with(getViewCosts()){
            when{
                isEmpty() -> {
                    requireView().findViewById<EditText>(R.id.et_drug_dose_price).setError(getString(R.string.empty_field))
                    requireView().findViewById<EditText>(R.id.et_drug_dose_price).requestFocus()
                    return false
                }
                else -> {}
            }
        }
        // Rejects doses like "2.5" or "abc" even though they are not empty.
        if (getViewDoses().toIntOrNull() == null) {
            requireView().findViewById<EditText>(R.id.et_drug_dose).setError(getString(R.string.empty_field))
            requireView().findViewById<EditText>(R.id.et_drug_dose).requestFocus()
            return false
        }
        if (getViewCosts().replace(",",".").toDoubleOrNull() == null) {
            requireView().findViewById<EditText>(R.id.et_drug_dose_price).setError(getString(R.string.empty_field))
            requireView().findViewById<EditText>(R.id.et_drug_dose_price).requestFocus()
            return false
        }
        return true
    }
    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"
        @JvmStatic
        fun newInstance(param1: Treatment?, estrousCycleId: String, ecVisitId: String = "0") =
            AddTreatmentFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, estrousCycleId)
                    putString(ARG_PARAM3, ecVisitId)
                }
            }
    }

    /**
     * These getters read the raw, untrimmed field text. A value made only of spaces is therefore
     * not empty here, though it still fails the numeric checks for dose and price.
     */
    private fun getViewTreatmentName() = requireView().findViewById<EditText>(R.id.et_treatment_name).text.toString()
    private fun getViewDoses() = requireView().findViewById<EditText>(R.id.et_drug_dose).text.toString()
    private fun getViewCosts() = requireView().findViewById<EditText>(R.id.et_drug_dose_price).text.toString()
}
