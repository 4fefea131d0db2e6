/*
 * Builds a form to create or edit one visit of an estrous cycle, taking the visit and its cycle
 * from the arguments that newInstance stores. onViewCreated wires the buttons, date pickers and
 * spinners and restores an existing visit's values. It then asks the treatment view model for the
 * user's treatments, and their arrival fills the treatment spinner. Spinner listeners and pickers
 * write into private fields, and postEcVisit validates them, copies them into an EcVisit and sends
 * it to be added or updated. When the save reports a visit id, a selected treatment is created or
 * linked to that visit, and only then does the screen refresh the activity-scoped visit list and
 * pop itself.
 */
package com.velredor.app.ui.broodmare.estrascycle

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract.Events
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.viewModels

import com.velredor.app.R
import com.velredor.app.adapter.NewVisitSpinnerAdapter
import com.velredor.app.data.model.EcVisit
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.Treatment
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.broodmare.treatments.TreatmentViewModel
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.K
import com.velredor.app.util.Utils
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A simple [Fragment] subclass.
 * Use the [NewEcVisitFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class NewEcVisitFragment : BaseFragment() {

    /**
     * Visit being edited; null for a blank form until getEcVisitValues creates one with id "-1",
     * which isNewVisit treats as unsaved.
     */
    private var ecVisit: EcVisit? = null
    /**
     * Cycle that owns the visit; its id is force-unwrapped when saving a visit and adding
     * treatments, so the arguments must carry it.
     */
    private var eCycle: EstrousCycle? = null
    /**
     * Each date is kept twice: the Date is sent through the API formatters and the string only
     * fills the label, so the pickers and bindEcVisitData set both together.
     */
    private var newVisitDate : Date? = null
    private var newVisitDateString: String?= null
    private var nextVisitDate : Date? = null
    private var nextVisitDateString: String?= null
    /**
     * These four hold spinner text as picked, or the stored visit values until a non-prompt row is
     * chosen.
     */
    private var uterineEdema: String? = null
    private var tests: String? = null
    private var uterusStatus: String? = null
    private var cervicalDilation: String? = null
    /**
     * Treatment picked in the treatment spinner; null for the prompt row or after a delete is
     * confirmed.
     */
    private var selectedTreatment:Treatment? = null

    /**
     * Set when a visit save is followed by a treatment save, so the next treatment message closes
     * the screen instead of reloading the list.
     */
    private var exitFragment = false

    /**
     * Name typed in the add-treatment dialog, kept until a refreshed list contains it.
     */
    private var pendingNewTreatmentName: String? = null

    /**
     * Formatters are created on first use; the display one uses the default locale, the server's
     * ones Latin digits.
     */
    private val displayDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
    }
    private val apiDateTimeFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }
    private val apiDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }
    
    /**
     * Scoped to the activity, so the screen underneath shares it and sees the refreshed visit list
     * after this one pops.
     */
    val estrousCycleViewModel: EstrousCycleViewModel by viewModels(ownerProducer = { requireActivity() })
    private val ecVisitViewModel: EcVisitViewModel by viewModels()
    private val treatmentViewModel: TreatmentViewModel by viewModels()
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_new_visit,container,false)
    }

    /**
     * The spinners read ecVisit themselves for their first selection, so bindEcVisitData only
     * fills dates, ovary fields and the values behind the spinners. The treatment request comes
     * last; its list reaches initTreatments through the treatmentList observer.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initVisitDatePicker()
        initSpinnerUterineEdema()
        initSpinnerLabTest()
        initSpinnerUterusStatus()
        initSpinnerCervicalDilation()
        initNextVisitDatePicker()
        initObservers()

        ecVisit?.let { bindEcVisitData() }
        treatmentViewModel.getTreatmentByOwnerId(Utils.getUser().id!!)

    }

    private fun initObservers() {
        // Both view models drive the same progress overlay, so whichever emits last decides
        // whether the form is shown.
        ecVisitViewModel.loadingVisibility.observe(viewLifecycleOwner, { isLoading ->
            toggleProgress(isLoading)
        })

        ecVisitViewModel.errorLiveData.observe(viewLifecycleOwner, { errorMessage ->
            showMessageToast(errorMessage)
        })

        ecVisitViewModel.messageLiveData.observe(viewLifecycleOwner, { message ->
            showMessageToast(message)
        })

        // Runs after a visit save succeeds. With no treatment picked the screen closes at once;
        // with one picked, a treatment request goes out first and the screen closes when its
        // message arrives.
        ecVisitViewModel.ecVisitId.observe(viewLifecycleOwner, {
            var ecVisitId = it
            val treatment = selectedTreatment
            if (treatment != null) {
                exitFragment = true
                // An edited visit already has a real id, which wins over the emitted one; only a
                // visit with id "-1" uses the id from the save result.
                if (ecVisit != null && ((ecVisit!!.id != null) && (ecVisit!!.id != "-1"))) {
                    ecVisitId = ecVisit!!.id!!
                }
                // For a blank form getEcVisitValues gave the visit id "-1", so this is true and a
                // new treatment with the picked name is created on the new visit; otherwise the
                // picked treatment's own record is linked to the visit.
                if (isNewVisit()) {
                    addTreatment(treatment.name ?: "", eCycle!!.id!!, ecVisitId)
                } else {
                    updateTreatment(treatment.id ?: "", ecVisitId)
                }
            } else {
                // Refreshing the shared list before popping lets the previous screen show the
                // saved visit.
                estrousCycleViewModel.getVisitList(eCycle?.id!!)
                goBackToNewCycleFragment()
            }
        })

        treatmentViewModel.loadingVisibility.observe(viewLifecycleOwner, { isLoading ->
            toggleProgress(isLoading)
        })

        treatmentViewModel.errorLiveData.observe(viewLifecycleOwner, { errorMessage ->
            showMessageToast(errorMessage)
        })

        treatmentViewModel.treatmentList.observe(viewLifecycleOwner, { treatmentList ->
            initTreatments(treatmentList)
        })

        // This message follows both a treatment added from the dialog and one saved after the
        // visit; exitFragment tells the two apart.
        treatmentViewModel.messageLiveData.observe(viewLifecycleOwner, { message ->
            if (exitFragment) {
                estrousCycleViewModel.getVisitList(eCycle?.id!!)
                goBackToNewCycleFragment()
            } else {
                showMessageToast(message)
                // The reload redraws the treatment spinner, which is where a just-typed name gets
                // selected.
                treatmentViewModel.getTreatmentByOwnerId(Utils.getUser().id!!)
            }
        })

        // After a delete the list is reloaded, so the row disappears and the spinner picks its
        // selection again.
        treatmentViewModel.deleteMessageLiveData.observe(viewLifecycleOwner, { message ->
            showMessageToast(message)
            treatmentViewModel.getTreatmentByOwnerId(Utils.getUser().id!!)
        })
    }

    /**
     * While a request runs, the form is swapped for the progress layout, and the two are swapped
     * back when loading ends.
     */
    private fun toggleProgress(isRefreshing: Boolean) {
        if (isRefreshing){
            requireView().findViewById<ScrollView>(R.id.sv_main_ec_visit).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE

        } else{
            requireView().findViewById<ScrollView>(R.id.sv_main_ec_visit).visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.GONE

        }

    }

    /**
     * If the server date can't be parsed, the Date stays null while the label shows the raw text.
     * Saving then fails validation until a new visit date is picked.
     */
    private fun bindEcVisitData() {
        newVisitDate = parseApiDate(ecVisit?.date)
        nextVisitDate = parseApiDate(ecVisit?.next_visit)
        newVisitDateString = toDisplayDate(ecVisit?.date)
        nextVisitDateString = toDisplayDate(ecVisit?.next_visit)
        updateNewVisitDateLabel()
        updateNextVisitDateLabel()
        
        requireView().findViewById<EditText>(R.id.et_ovary_lft).setText(ecVisit?.ovary_left ?: "")
        requireView().findViewById<EditText>(R.id.et_ovary_rt).setText(ecVisit?.ovary_right ?: "")
        uterineEdema = ecVisit?.uterus_edema
        tests = ecVisit?.tests
        uterusStatus = ecVisit?.uterus_state
        cervicalDilation = ecVisit?.cervix_state
    }

    private fun initNextVisitDatePicker() {
        requireView().findViewById<EditText>(R.id.et_date_of_next_visit).setOnClickListener {
            showNextVisitDatePicker()
        }
    }

    /**
     * Unlike the visit-date picker, this one has no upper limit and no wrapping wheels; a pick
     * replaces both the Date and its label.
     */
    private fun showNextVisitDatePicker() {
        SingleDateAndTimePickerDialog.Builder(context)
            .mainColor(resources.getColor(R.color.app_green))
            .displayListener {
            }
            .title(getString(R.string.next_visit_date))
            .listener {
                nextVisitDate = it
                nextVisitDateString = displayDateFormatter.format(it)
                updateNextVisitDateLabel()
            }.display()
    }

    private fun updateNextVisitDateLabel() {
        requireView().findViewById<EditText>(R.id.et_date_of_next_visit).setText(nextVisitDateString)
    }

    /**
     * Row 0 is a prompt, so row n maps to treatmentList[n - 1] and picking the prompt clears
     * selectedTreatment.
     */
    private fun initTreatmentSpinner(treatmentList: List<Treatment>) {
        val valuesTemp = mutableListOf(getString(R.string.select_previous_treatment))
        // A treatment without a name is a blank row, so each one keeps its place after the first.
        treatmentList.forEach { treatment -> valuesTemp.add(treatment.name ?: "") }
        val values = valuesTemp.toList()

        val adapter = NewVisitSpinnerAdapter(requireActivity(), R.layout.new_visit_spinner_item, R.id.tv_title, values)


        requireView().findViewById<Spinner>(R.id.spinner_treatments).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_treatments).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                selectedTreatment = if (position == 0)
                    null
                else treatmentList[position - 1]
            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }

        }

        // Example: if the visit's first treatment is at index 2 of the list, the spinner goes to
        // row 3; if it is absent, indexOfFirst gives -1 and the +1 lands on the prompt.
        var selection = 0
        val existing = ecVisit?.treatments
        if (existing != null && existing.isNotEmpty()) {
            selection = treatmentList.indexOfFirst { it.id == existing[0].id } + 1
        }
        // If a treatment was just typed, select it after list refresh.
        val typedName = pendingNewTreatmentName
        // A typed name takes priority over the visit's own treatment; if the refreshed list lacks
        // it, the name stays pending for the next refresh.
        if (typedName != null) {
            val idx = treatmentList.indexOfFirst { it.name == typedName }
            if (idx >= 0) {
                pendingNewTreatmentName = null
                selection = idx + 1
            }
        }
        requireView().findViewById<Spinner>(R.id.spinner_treatments).setSelection(selection)


    }

    private fun initTreatments(treatmentList: List<Treatment>) {
        initTreatmentSpinner(treatmentList)
    }

    /**
     * The text is sent as typed with no visit id, so the treatment exists before the visit is
     * saved. The reload started by treatmentViewModel's message then selects it.
     */
    private fun showAddTreatmentDialog() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setTitle(R.string.add_treatment)
        val inflater = LayoutInflater.from(context)
        // The fragment's view is passed only for layout parameters; with attachToRoot false the
        // dialog is what adds the layout.
        val layout = inflater.inflate(R.layout.text_input_treatment, view as ViewGroup?, false)
        val input = layout.findViewById<EditText>(R.id.input)


        dialog.setView(layout)
        dialog.setPositiveButton(android.R.string.ok) { dialogInter, _ ->
            dialogInter.dismiss()
            val treatment = input.text.toString()
            // Keep track of what user typed so we can auto-select after list refresh
            pendingNewTreatmentName = treatment
            addTreatment(treatment, eCycle!!.id!!, null)
        }
        dialog.setNegativeButton(android.R.string.cancel) { dialogInter, _ ->
            dialogInter.cancel()
        }

        dialog.show()
    }

    /**
     * Does nothing unless a treatment is picked. The selection is cleared before the request, so a
     * later visit save does not try to link the deleted record.
     */
    private fun showDeleteTreatmentDialog() {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setTitle(R.string.delete)
        dialog.setMessage(R.string.delete_treatment)
        dialog.setPositiveButton(android.R.string.ok) { dialogInter, _ ->
            dialogInter.dismiss()
            selectedTreatment?.let {
                val deletePost = DeletePost(it.id ?: "")
                selectedTreatment = null
                treatmentViewModel.deleteTreatment(deletePost)
            }
        }
        dialog.setNegativeButton(android.R.string.cancel) { dialogInter, _ ->
            dialogInter.cancel()
        }

        dialog.show()

    }

    /**
     * The array gets a prompt row at 0. Choosing it leaves uterineEdema unchanged rather than
     * clearing it.
     */
    private fun initSpinnerUterineEdema() {
        var uterineEdemaArray = resources.getStringArray(R.array.uterine_udema).toList()
        uterineEdemaArray = arrayListOf(getString(R.string.uterine_edema))+uterineEdemaArray

        val adapter = NewVisitSpinnerAdapter(requireActivity(), R.layout.new_visit_spinner_item, R.id.tv_title, uterineEdemaArray.toList())

        requireView().findViewById<Spinner>(R.id.spinner_uterine_udema).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_uterine_udema).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                if (position == 0)
                    return
                uterineEdema = uterineEdemaArray[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        // Restores the saved value by text. An unknown value gives -1, which coerceAtLeast turns
        // into the prompt row 0, and a null value also gives 0.
        val selection = ecVisit?.uterus_edema?.let {value ->
            uterineEdemaArray.indexOfFirst { it == value }.coerceAtLeast(0)
        } ?: 0

        requireView().findViewById<Spinner>(R.id.spinner_uterine_udema).setSelection(selection)
    }

    /**
     * This list has no prompt row, so every position, 0 included, writes tests, and an unknown or
     * null saved value falls back to the first entry.
     */
    private fun initSpinnerLabTest() {
        val labTests = resources.getStringArray(R.array.laboratory_test).toList()

        val adapter = NewVisitSpinnerAdapter(requireActivity(), R.layout.new_visit_spinner_item, R.id.tv_title, labTests.toList())


        requireView().findViewById<Spinner>(R.id.spinner_lab_test).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_lab_test).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                tests = labTests[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        val selection = ecVisit?.tests?.let { value ->
            labTests.indexOfFirst { it == value }.coerceAtLeast(0)
        } ?: 0

        requireView().findViewById<Spinner>(R.id.spinner_lab_test).setSelection(selection)
    }

    /**
     * Same scheme as the edema spinner: a prompt at row 0 that the listener ignores, and a
     * selection restored by matching text.
     */
    private fun initSpinnerUterusStatus() {
        var uterusStatusArray = resources.getStringArray(R.array.uterine_status).toList()
        uterusStatusArray = arrayListOf(getString(R.string.uterus_status))+uterusStatusArray

        val adapter = NewVisitSpinnerAdapter(requireActivity(), R.layout.new_visit_spinner_item, R.id.tv_title, uterusStatusArray.toList())


        requireView().findViewById<Spinner>(R.id.spinner_uterus_status).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_uterus_status).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                if (position == 0)
                    return
                uterusStatus = uterusStatusArray[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        val selection = ecVisit?.uterus_state?.let { value ->
            uterusStatusArray.indexOfFirst { it == value }.coerceAtLeast(0)
        } ?: 0

        requireView().findViewById<Spinner>(R.id.spinner_uterus_status).setSelection(selection)
    }

    /**
     * Same prompt-and-restore scheme, feeding cervicalDilation.
     */
    private fun initSpinnerCervicalDilation() {
        var cervicalDilationArray = resources.getStringArray(R.array.cervical_dilation).toList()
        cervicalDilationArray = arrayListOf(getString(R.string.cervical_dilation))+cervicalDilationArray

        val adapter = NewVisitSpinnerAdapter(requireActivity(), R.layout.new_visit_spinner_item, R.id.tv_title, cervicalDilationArray.toList())


        requireView().findViewById<Spinner>(R.id.spinner_cervical_dilation).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_cervical_dilation).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p0: AdapterView<*>?, p1: View?, position: Int, p3: Long) {
                if (position == 0)
                    return
                cervicalDilation = cervicalDilationArray[position]
            }
            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }

        val selection = ecVisit?.cervix_state?.let { value ->
            cervicalDilationArray.indexOfFirst { it == value }.coerceAtLeast(0)
        } ?: 0

        requireView().findViewById<Spinner>(R.id.spinner_cervical_dilation).setSelection(selection)
    }

    private fun updateNewVisitDateLabel() {
        requireView().findViewById<EditText>(R.id.et_date_of_visit).setText(newVisitDateString)
    }

    private fun initVisitDatePicker() {
        requireView().findViewById<EditText>(R.id.et_date_of_visit).setOnClickListener {
            showNewVisitDatePicker()
        }
    }

    /**
     * Makes the picker's wheels wrap around once the dialog is shown.
     */
    private class NewVisitDisplayListener : SingleDateAndTimePickerDialog.DisplayListener {
        override fun onDisplayed(picker: SingleDateAndTimePicker?) {
            picker?.setCyclic(true)
        }
    }

    /**
     * maxDateRange(Date()) is read when the dialog is built, so visit times later than that moment
     * can't be picked.
     */
    private fun showNewVisitDatePicker() {
        SingleDateAndTimePickerDialog.Builder(context)
            .mainColor(resources.getColor(R.color.app_green))
            .displayListener(NewVisitDisplayListener())
            .title(getString(R.string.new_visit_date))
            .maxDateRange(Date())
            .listener {
                newVisitDate = it
                newVisitDateString = displayDateFormatter.format(it)
                updateNewVisitDateLabel()
            }.display()
    }

    /**
     * Wires the header and the save, add-treatment and delete-treatment buttons; the back arrow
     * pops without saving.
     */
    private fun initView() {
        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.new_visit)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            goBackToNewCycleFragment()
        }
        requireView().findViewById<Button>(R.id.btn_save_new_visit).setOnClickListener {
            postEcVisit()
        }
        requireView().findViewById<ImageView>(R.id.iv_add_treatments).setOnClickListener {
            showAddTreatmentDialog()
        }
        requireView().findViewById<ImageView>(R.id.iv_delete_treatments).setOnClickListener {
            showDeleteTreatmentDialog()
        }
    }

    /**
     * Shown while the save request is already under way, so answering it does not hold up the
     * save.
     */
    private fun showAddNextVisitToCalendarDialog(date: Date) {
        val dialog = AlertDialog.Builder(requireContext())
        dialog.setMessage(R.string.save_next_visit_to_calendar_message)
        dialog.setPositiveButton(android.R.string.ok) { dialogInter, _ ->
            dialogInter.dismiss()
            // The save may have closed this screen by now, so the dialog's context starts it.
            addCalendarEvent(dialog.context, date)
        }
        dialog.setNegativeButton(android.R.string.cancel) { dialogInter, _ ->
            dialogInter.cancel()
        }

        dialog.show()

    }

    /**
     * Hands the event to a calendar app through an edit intent for an event item. beginTime is
     * epoch milliseconds, and the title joins a named string resource with the cycle name.
     */
    private fun addCalendarEvent(context: Context, date: Date) {
        val title = "${Utils.getStringResourceByName("new_visit")} ${eCycle?.name}"
        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra("beginTime", date.time)
        intent.putExtra("time", true)
        intent.putExtra(Events.DURATION, "+P2H")
        intent.putExtra(Events.TITLE, title)
        context.startActivity(intent)
    }

    /**
     * The save does not wait for the calendar answer. getEcVisitValues must run before isNewVisit:
     * for a blank form it is what creates ecVisit with id "-1", and while ecVisit is still null
     * isNewVisit is false, so the visit would go to updateEcVisit.
     */
    private fun postEcVisit() {
        if (validate()) {
            if (nextVisitDate != null) {
                showAddNextVisitToCalendarDialog(nextVisitDate!!)
            }

            val ecVisit = getEcVisitValues()
            if (isNewVisit()) {
                ecVisitViewModel.addEcVisit(ecVisit)
            } else {
                ecVisitViewModel.updateEcVisit(ecVisit)
            }

        }
    }

    /**
     * True only when there is a visit object and its id is "-1"; a null visit counts as not new.
     */
    private fun isNewVisit() = if (ecVisit != null) {
        ecVisit!!.id == "-1"
    } else
        false


    /**
     * Edits the existing visit in place, so ecVisit keeps the sent values for the visit-id
     * observer. The visit date goes out with its time (yyyy-MM-dd HH:mm:ss), but the next visit
     * keeps only its day (yyyy-MM-dd), so a picked next-visit time is dropped.
     */
    private fun getEcVisitValues(): EcVisit {
        val ovaryLeft = requireView().findViewById<EditText>(R.id.et_ovary_lft).text.toString()
        val ovaryRight = requireView().findViewById<EditText>(R.id.et_ovary_rt).text.toString()
        val estrousCycleId = eCycle!!.id!!
        val visitDateString = formatApiDateTime(newVisitDate)
        val nextVisitString = nextVisitDate?.let(apiDateFormatter::format)
        return if (ecVisit != null) {
            ecVisit!!.ovary_left = ovaryLeft
            ecVisit!!.ovary_right = ovaryRight
            ecVisit!!.date = visitDateString
            ecVisit!!.next_visit = nextVisitString
            ecVisit!!.cervix_state = cervicalDilation
            ecVisit!!.uterus_state = uterusStatus
            ecVisit!!.uterus_edema = uterineEdema
            ecVisit!!.tests = tests
            ecVisit!!.insemination
            ecVisit!!.status
            // Treatments are left off the visit; the visit-id observer saves them separately once
            // the visit id comes back.
            ecVisit!!.treatments = null
            ecVisit!!
        } else {
            // The new visit is stored in the field with id "-1", which isNewVisit and the visit-id
            // observer rely on after the save.
            ecVisit = EcVisit("-1", null, estrousCycleId, visitDateString, ovaryLeft, ovaryRight, uterineEdema, uterusStatus, cervicalDilation, "0", tests, nextVisitString, null, null)
            ecVisit!!
        }
    }

    /**
     * Only the visit date is required; every other field may stay empty or null.
     */
    private fun validate(): Boolean {
        var valid = true
        var viewWithError: View? = null
        if (newVisitDate == null) {
            requireView().findViewById<EditText>(R.id.et_date_of_visit).error = getString(R.string.select_start_date_error)
            viewWithError = requireView().findViewById<EditText>(R.id.et_date_of_visit)
            valid = false
        }

        viewWithError?.requestFocus()

        return valid
    }

    /**
     * Builds a treatment owned by the current user. A null ecVisitId, as from the add dialog, ties
     * it only to the cycle.
     */
    fun addTreatment(
        treatmentName: String,
        esCycleId: String,
        ecVisitId: String?
    ) {
        val treatment = Treatment("0", Utils.getUser().id!!, null, treatmentName, esCycleId, ecVisitId, null, null, null)
        treatmentViewModel.addTreatment(treatment)
    }

    /**
     * Sends only the treatment id and the visit id, with every other field null.
     */
    private fun updateTreatment(treatmentId: String, ecVisitId: String) {
        val treatment = Treatment(treatmentId, null, null, null, null, ecVisitId, null, null, null)
        treatmentViewModel.updateTreatment(treatment)
    }

    /**
     * Pops this fragment off the parent's back stack.
     */
    private fun goBackToNewCycleFragment() {
        parentFragmentManager.popBackStack()
    }
    /**
     * Reads the two parcelables that newInstance stores under the same keys; a missing key leaves
     * the field null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            ecVisit = it.getParcelable("param1")
            eCycle = it.getParcelable("param2")
        }
    }

    /**
     * Values that are blank or start with four zeros count as no date. The order matters:
     * SimpleDateFormat.parse reads a leading prefix, so the date-only pattern would also accept a
     * full timestamp and drop its time, and trying the timestamp first keeps it.
     */
    private fun parseApiDate(rawDate: String?): Date? {
        if (rawDate.isNullOrBlank() || rawDate.startsWith("0000")) {
            return null
        }

        return try {
            apiDateTimeFormatter.parse(rawDate)
        } catch (e: ParseException) {
            try {
                apiDateFormatter.parse(rawDate)
            } catch (e2: ParseException) {
                try {
                    // A last pattern from K is tried before giving up with null.
                    K.dateTimeFormatLong.parse(rawDate)
                } catch (e3: ParseException) {
                    null
                }
            }
        }
    }

    /**
     * Falls back to the raw text when nothing parses, so the label still shows what the server
     * sent.
     */
    private fun toDisplayDate(rawDate: String?): String? {
        val parsedDate = parseApiDate(rawDate)
        return parsedDate?.let(displayDateFormatter::format) ?: rawDate
    }

    private fun formatApiDateTime(date: Date?): String? {
        return date?.let(apiDateTimeFormatter::format)
    }

    /**
     * param1 may be null for a blank form; the cycle is always passed.
     */
    companion object {
        @JvmStatic
        fun newInstance(param1: EcVisit?, estrousCycle: EstrousCycle) =
            NewEcVisitFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param1", param1)
                    putParcelable("param2", estrousCycle)
                }
            }
    }
}
