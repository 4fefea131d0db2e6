/*
 * Shows a single therapy's details read-only, with an optional button to edit it. The Therapy and
 * an edit flag come in through the arguments bundle, are read in onCreate and are bound to the
 * views in onViewCreated. The category name is not in the Therapy itself. It is fetched by id
 * through TherapyViewModel, and its observer replaces a dash placeholder once the category
 * arrives. Start and end dates are derived from start_date and days_duration and drawn with
 * UIUtils.
 */
package com.velredor.app.ui.broodmare.therapy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.velredor.app.R
import com.velredor.app.data.model.Therapy
import com.velredor.app.data.model.TherapyCategory
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.UIUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class TherapyDetailsFragment : BaseFragment() {

    /**
     * Set only from the arguments. onViewCreated and the edit button dereference it with !!, so
     * the fragment must be created through newInstance with a therapy.
     */
    private var therapy: Therapy? = null
    /**
     * Defaults to true, matching newInstance's default. When false, the edit button is hidden.
     */
    private var editEnabled: Boolean = true;
    private val therapyViewModel: TherapyViewModel by viewModels();
    /**
     * Parses start_date in the yyyy-MM-dd pattern, using the device's default locale.
     */
    private val dateFormatter by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            therapy = it.getParcelable(ARG_PARAM1);
            editEnabled = it.getBoolean(ARG_PARAM2);
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_therapy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView();

        // The observer is attached before the category request below, so that request's result
        // updates the view.
        initTherapyViewModelObserver();

        // Fills every field, and writes a dash into the category slot until the fetched name
        // replaces it.
        bindTherapyData(therapy!!)

        // The category is requested only for a non-blank id. Otherwise the dash stays.
        therapy?.category_id?.takeIf { it.isNotBlank() }?.let {
            therapyViewModel.getCategoryById(it);
        }
    }

    private fun initView(){
        requireView().findViewById<TextView>(R.id.txtTitle).text = getString(R.string.insert_therapy)
        requireView().findViewById<TextView>(R.id.btn_edit).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_close).setOnClickListener {
            gotoBack()
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            gotoBack();
        }
        requireView().findViewById<TextView>(R.id.btn_edit).setOnClickListener {
            gotoTherapyEdit()
        }
        // Read-only mode hides the edit button that was made visible above.
        if(!editEnabled) {
            requireView().findViewById<TextView>(R.id.btn_edit).visibility = View.GONE
        }
    }

    private fun gotoTherapyEdit() {

        // Opens the edit screen with the same therapy and its es_cycle, or an empty string when
        // es_cycle is null, in the shared holder container.
        doFragmentTransaction(AddTherapyFragment.newInstance(therapy!!, therapy?.es_cycle ?: ""), R.id.fl_new_estrous_holder, "param1_seed_selection")

    }

    private fun bindTherapyData(therapy: Therapy) {
        requireView().findViewById<TextView>(R.id.tv_therapy_category).text = "\u2014";
        requireView().findViewById<TextView>(R.id.tv_drug_name).text = therapy.drug.toString();
        requireView().findViewById<TextView>(R.id.tv_dosage).text = therapy.dose.toString();
        requireView().findViewById<TextView>(R.id.tv_medicine_administration).text = therapy.route.toString();
        requireView().findViewById<TextView>(R.id.tv_medicine_frequency).text = therapy.frequency.toString();

        therapy.let {
            var startDate: Date?;
            therapy.start_date?.let {
                try{
                    // A malformed start_date throws ParseException, which is caught below and
                    // leaves both date views unchanged.
                    startDate = dateFormatter.parse(therapy.start_date!!);
                    val calendar = Calendar.getInstance();
                    calendar.time = startDate;
                    UIUtils.updateDateView(requireView().findViewById<View>(R.id.cal_start),calendar);
                    // The end date is the start date plus days_duration whole days on the same
                    // Calendar, so it rolls into the next month when needed. For example, day 28
                    // of a 30-day month plus 5 shows day 3 of the next month. A non-numeric
                    // duration leaves cal_end unset.
                    therapy.days_duration?.let {days_duration ->
                        days_duration.toIntOrNull()?.let { day  ->
                            calendar.add(Calendar.DATE, day);
                            UIUtils.updateDateView(requireView().findViewById<View>(R.id.cal_end),calendar);
                        }
                    }
                }catch (ex: ParseException){
                    ex.printStackTrace()
                }
            }

        }
    }

    private fun initTherapyViewModelObserver(){
        // Replaces the dash placeholder with the fetched category name.
        therapyViewModel.categoryDetailsLiveData.observe(viewLifecycleOwner, Observer<TherapyCategory> {category->
            requireView().findViewById<TextView>(R.id.tv_therapy_category).text = category.name.toString()
        })
    }

    private fun gotoBack() {
        // Back and close both pop the activity's fragment manager back stack.
        requireActivity().supportFragmentManager.popBackStack()
    }

    companion object {
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        @JvmStatic
        fun newInstance(param1: Therapy,editEnabled: Boolean = true) =
            TherapyDetailsFragment().apply {
                // Stores the therapy and the edit flag under the keys that onCreate reads back.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                    putBoolean(ARG_PARAM2, editEnabled)
                }
            }
    }
}
