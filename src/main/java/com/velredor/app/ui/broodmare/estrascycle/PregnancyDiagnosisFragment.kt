/*
 * Records the pregnancy diagnosis for the estrous cycle passed in the fragment's arguments. Two
 * date pickers fill the diagnosis and ovulation date strings. The pregnant and not-pregnant
 * buttons check those strings, ask for confirmation and set the shared `pregnant` flag. They then
 * either add a pregnancy cycle through PregnancyViewModel or close the estrous cycle through
 * EstrousCycleViewModel. The LiveData observers read `pregnant` when a result arrives to choose
 * the next screen, so the flag must be set before each request starts.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.velredor.app.R
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.ui.common.BaseFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PregnancyDiagnosisFragment : BaseFragment() {

    /**
     * Null until onCreate reads the arguments; the navigation and save methods force-unwrap it, so
     * the fragment has to be built through newInstance.
     */
    private var estrousCycle: EstrousCycle?=null
    private val estrousCycleViewModel:EstrousCycleViewModel by viewModels()
    private val pregnancyViewModel:PregnancyViewModel by viewModels()
    /**
     * Each picker's Calendar starts at the current time and keeps the last picked date, so
     * reopening a picker starts from the previous choice.
     */
    private val diagnosisDate=Calendar.getInstance()
    private val ovulationDate=Calendar.getInstance()
    /**
     * Stays null until a date is picked; validate treats null or empty as missing.
     */
    private var diagnosisDateString:String?=null
    private var ovulationDateString:String?=null
    // Decides which screen the observers navigate to after saving
    private var pregnant:Boolean=false
    /**
     * Locale.US keeps the formatted digits and layout independent of the device locale.
     */
    private val dateFormat=SimpleDateFormat("yyyy-MM-dd", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            estrousCycle = it.getParcelable(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_pregnancy_diagnosis, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initObservers()
        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.pregnancy_diagnosis)

    }

    private fun initView(){
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
        requireView().findViewById<EditText>(R.id.et_diagnosis_date).setOnClickListener {
            showDiagnosisDatePicker()
        }
        requireView().findViewById<EditText>(R.id.et_ovulation_date).setOnClickListener {
            showOvulationDatePicker()
        }
        requireView().findViewById<ImageView>(R.id.iv_pregnant).setOnClickListener {
            // A pregnant result needs both the ovulation and diagnosis dates.
            if(validate(true)){
                AlertDialog.Builder(context)
                    .setTitle(R.string.pregnant)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes,{dialogInterface,i->
                        pregnant=true
                        // The flag is set before the request so the messageLiveData observer opens
                        // the pregnant screen when the result comes back.
                        attemptAddPregnancy()
                    })
                    .setNegativeButton(R.string.no,null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()
            }

        }
        requireView().findViewById<ImageView>(R.id.iv_not_pregnant).setOnClickListener {
            // A not-pregnant result needs only the diagnosis date.
            if(validate(false)){
                AlertDialog.Builder(context)
                    .setTitle(R.string.reprod_state_non_pregnant)
                    .setMessage(R.string.are_you_sure)
                    .setPositiveButton(R.string.yes,{dialogInterface,i->
                        pregnant=false
                        // Clearing the flag first lets the updateLiveData observer navigate to the
                        // not-pregnant screen after the update.
                        closeEstrousCycleAsNotPregnant()
                    })
                    .setNegativeButton(R.string.no,null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show()

            }
        }
    }

    private fun initObservers() {
       // The `!!` throws if the view model ever posts null.
       pregnancyViewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            showMessageToast(it!!)
        })
        pregnancyViewModel.loadingVisibility.observe(viewLifecycleOwner, Observer {
            showProgress(it!!,requireView().findViewById<LinearLayout>(R.id.ll_pregnancy_diagnosis))
        })
        pregnancyViewModel.messageLiveData.observe(viewLifecycleOwner, Observer {
            // The posted message is passed on as the new pregnancy cycle id.
            if(pregnant) gotoPregnantView(it!!) else gotoNotPregnantView()
        })
        estrousCycleViewModel.updateLiveData.observe(viewLifecycleOwner,Observer{
            showMessageToast(it!!)
            // An estrous update with `pregnant` false comes only from the not-pregnant
            // confirmation, so it leads on to that screen.
            if(!pregnant) gotoNotPregnantView()
        })
    }

    /**
     * Ovulation is checked first, so only one field gets an error at a time. With both dates empty
     * and requireOvulationDate true, only the ovulation field is marked.
     */
    private fun validate(requireOvulationDate:Boolean):Boolean{
        if(requireOvulationDate && TextUtils.isEmpty(ovulationDateString)){
            requireView().findViewById<EditText>(R.id.et_ovulation_date).error=getString(R.string.empty_field)+","+getString(R.string.ovulation_date)
            return false
        }else if(TextUtils.isEmpty(diagnosisDateString)){
            requireView().findViewById<EditText>(R.id.et_diagnosis_date).error=getString(R.string.empty_field)+","+getString(R.string.diagnosis_date)
            return false
        }
        return true
    }

    private fun gotoPregnantView(prCycleId:String){
        // Every date string is force-unwrapped, which holds because validate(true) passed before
        // the save that leads here.
        doFragmentTransaction(AddPregnantFragment.newInstance(estrousCycle!!,ovulationDateString!!,diagnosisDateString!!,prCycleId),"param1_seed_selection")
    }

    private fun gotoNotPregnantView(){
        doFragmentTransaction(NotPregnantFragment.newInstance(estrousCycle!!.broodmare!!),"param1_seed_selection")
    }

    private fun closeEstrousCycleAsNotPregnant(){
        if(estrousCycle!=null){
            // The update carries only the cycle id, the literal "close", the diagnosis date and
            // "0"; every other field is null.
            val closedCycle=EstrousCycle(estrousCycle?.id,null,null,null,null,"close",null,diagnosisDateString,null,"0",null,null)
            estrousCycleViewModel.updateEstrousCycle(closedCycle)
        }

    }

    private fun attemptAddPregnancy(){
         // The new pregnancy cycle has id "0" and links to the broodmare and the estrous cycle id,
         // along with both picked dates.
         var pregnancyCycle=PregnancyCycle("0",null,estrousCycle!!.broodmare,estrousCycle!!.id,ovulationDateString,diagnosisDateString,null,null,null,"0","0","0",null,"","0",null,null,null)
            pregnancyViewModel.addPregnancyCycle(pregnancyCycle)
    }

    private fun showDiagnosisDatePicker(){
        var datePickerDialog= DatePickerDialog(requireContext(),{datePicker: DatePicker, i: Int, i1: Int, i2: Int ->
            diagnosisDate.set(i,i1,i2)
            diagnosisDateString=dateFormat.format(diagnosisDate.time)
            requireView().findViewById<EditText>(R.id.et_diagnosis_date).setText(diagnosisDateString)
        },diagnosisDate.get(Calendar.YEAR),diagnosisDate.get(Calendar.MONTH),diagnosisDate.get(
                Calendar.DAY_OF_MONTH))
        // Stops dates later than the moment the dialog opens from being picked.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

        datePickerDialog.show()
    }

    private fun showOvulationDatePicker(){
        var datePickerDialog= DatePickerDialog(requireContext(),{datePicker: DatePicker, i: Int, i1: Int, i2: Int ->
            ovulationDate.set(i,i1,i2)
            // The result is in the same yyyy-MM-dd form as the diagnosis date, so both strings go
            // to the pregnancy cycle in one format.
            ovulationDateString=dateFormat.format(ovulationDate.time)
            requireView().findViewById<EditText>(R.id.et_ovulation_date).setText(ovulationDateString)
        },ovulationDate.get(Calendar.YEAR),ovulationDate.get(Calendar.MONTH),ovulationDate.get(
            Calendar.DAY_OF_MONTH))
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()

        datePickerDialog.show()
    }

    private fun doFragmentTransaction(nextFrag:Fragment,tag:String){
        // Both destination screens replace the contents of fl_new_estrous_holder under the same
        // tag.
        super.doReplaceFragmentTransaction(nextFrag, R.id.fl_new_estrous_holder,tag)
    }

    companion object {
        // Argument key for the estrous cycle passed to the fragment
        private const val ARG_PARAM1 = "param1"

        /**
         * Puts the cycle in the arguments Bundle under ARG_PARAM1, where onCreate reads it back.
         */
        @JvmStatic
        fun newInstance(param1: EstrousCycle) =
            PregnancyDiagnosisFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                }
            }
    }
}
