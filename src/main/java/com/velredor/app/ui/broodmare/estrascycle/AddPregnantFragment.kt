/*
 * Shows a pregnancy-diagnosis screen for one estrous cycle and lets the user view and change the
 * expected delivery date of a pregnancy cycle loaded by id. newInstance packs the cycle, two date
 * strings and the cycle id into arguments, and onCreate unpacks them. onViewCreated seeds the date
 * from the ovulation string, then initView asks the view model to load the cycle and observes its
 * loading, error and cycle LiveData. The loaded cycle is held in openPgCycle. Until it arrives, a
 * picked date only updates the display and the start button only shows a toast; afterwards a
 * picked date is written to the cycle and saved through the view model.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.UIUtils
import kotlinx.android.synthetic.main.fragment_add_pregnant.view.*
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A fixed year-month-day pattern with Locale.US, so parsing and formatting give the same digit
 * layout whatever the device locale is.
 */
private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

/**
 * Arguments are copied into fields of this instance, so each instance shows its own cycle.
 */
class AddPregnantFragment : BaseFragment() {
    private var estrousCycle: EstrousCycle? = null
    private var ovulationDate: String? = null
    private var diagnosisDate: String? = null
    private var prCycleId: String? = null
    // Starts at the current time and is then overwritten by the parsed ovulation date; the picker
    // opens on this calendar and writes its choice back into it.
    private val deliveryDate: Calendar = Calendar.getInstance()

    // Stays null until the pregnancyCycle LiveData emits, and both gotoPregnancyCycle and the
    // picker's save step check it.
    private var openPgCycle: PregnancyCycle? = null

    private val pregnancyCycleVM: PregnancyCycleViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are kept in this instance's fields
        arguments?.let {
            estrousCycle = it.getParcelable(ARG_PARAM1)
            ovulationDate = it.getString(ARG_PARAM2)
            diagnosisDate = it.getString(ARG_PARAM3)
            prCycleId = it.getString(ARG_PARAM4)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_pregnant, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the string is missing or unparseable, or parse returns null, deliveryDate keeps the
        // current time set at construction.
        ovulationDate?.let { dateStr ->
            try {
                deliveryDate.time = dateFormat.parse(dateStr) ?: deliveryDate.time
            } catch (ignored: ParseException) {
            }
        }
        initView(view)
    }

    private fun initView(view: View) {
        // The !! throws if the fragment was created without the id argument; newInstance always
        // supplies one.
        pregnancyCycleVM.getPregnancyCycleById(prCycleId!!)
        this.view!!.txtTitle.setText(R.string.pregnancy_diagnosis)
        UIUtils.updateDateView(view, deliveryDate)
        this.view!!.iv_back.setOnClickListener { requireActivity().supportFragmentManager.popBackStack() }
        this.view!!.btn_start_pregnancy_cycle.setOnClickListener { gotoPregnancyCycle() }
        this.view!!.cal_view.setOnClickListener { showCalendarPicker() }
        pregnancyCycleVM.loadingVisibility.observe(viewLifecycleOwner, {
            if (it) {
                this.view!!.rl_progress.visibility = View.VISIBLE
            } else {
                UIUtils.hideView(this.view!!.rl_progress)
            }
        })
        pregnancyCycleVM.errorLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
        })
        pregnancyCycleVM.pregnancyCycle.observe(viewLifecycleOwner, {
            openPgCycle = it
            // Only cal_view shows the server's expected date; deliveryDate, which the picker opens
            // on, keeps the ovulation-based value, and a null or unparseable string leaves the
            // display unchanged.
            it.birth_preview_date?.let { dateStr ->
                try {
                    this.view!!.cal_view.setDate(dateFormat.parse(dateStr))
                } catch (ignored: ParseException) {
                }
            }

        })

    }


    private fun gotoPregnancyCycle() {
        // Pressing the button before the cycle has loaded, or when loading failed, shows a toast
        // and starts nothing.
        if (openPgCycle == null) {
            showMessageToast(getString(R.string.no_pr_cycle_found))
            return
        }

        // The host activity gets RESULT_OK and is finished before the next screen starts, so going
        // back from PregnancyCycleActivity does not return to this screen.
        activity?.setResult(Activity.RESULT_OK)
        requireActivity().finish()

        val intent = Intent(activity, PregnancyCycleActivity::class.java)
        // The receiving activity must read the same "pregnancy_cycle" key.
        intent.putExtra("pregnancy_cycle", openPgCycle)
        intent.putExtra("estrous_cycle", estrousCycle)
        startActivity(intent)
    }

    private fun showCalendarPicker() {
        // The listener's month is zero-based, as Calendar.MONTH is, so it passes straight into
        // deliveryDate; the hour and minute fields keep their earlier values.
        val picker = DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                deliveryDate[year, month] = dayOfMonth
                UIUtils.updateDateView(requireView(), deliveryDate)
                // The picked expected delivery is stored on the loaded cycle.
                openPgCycle?.let {
                    it.birth_preview_date = dateFormat.format(deliveryDate.time)
                    pregnancyCycleVM.updatePregnancyCycle(it)
                }
            },
            deliveryDate[Calendar.YEAR], deliveryDate[Calendar.MONTH],
            deliveryDate[Calendar.DAY_OF_MONTH]
        )
        picker.show()
    }

    companion object {
        /**
         * Bundle keys shared by newInstance and onCreate; renaming one on only one side leaves the
         * matching field null.
         */
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"
        private const val ARG_PARAM3 = "param3"
        private const val ARG_PARAM4 = "param4"


        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment AddPregnantFragment.
         */
        @JvmStatic
        fun newInstance(
            estrousCycle: EstrousCycle,
            ovulationDateString: String,
            diagnosisDateString: String,
            prCycleId: String
        ): AddPregnantFragment {
            val fragment = AddPregnantFragment()
            val args = Bundle()
            args.putParcelable(ARG_PARAM1, estrousCycle)
            args.putString(ARG_PARAM2, ovulationDateString)
            args.putString(ARG_PARAM3, diagnosisDateString)
            args.putString(ARG_PARAM4, prCycleId)
            fragment.arguments = args
            return fragment
        }
    }
}
