/*
 * Lets the user create or edit one visit record within a pregnancy cycle. The arguments carry an
 * optional existing PrVisit and the cycle id. Visit dates live in two forms: dd/MM/yyyy strings
 * shown in the form, and Calendars that the pickers update. On save, those strings are converted
 * to yyyy-MM-dd, the PrVisit is built or mutated, and it is sent to the fragment-scoped view
 * model's add or update call. When that view model posts a message, the activity-scoped view model
 * reloads the cycle's visit list and the fragment pops itself off the back stack.
 */
package com.velredor.app.ui.broodmare.pregnancycycle

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.PrVisit
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.UIUtils
import com.github.florent37.singledateandtimepicker.dialog.SingleDateAndTimePickerDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class NewPrVisitFragment : BaseFragment() {
    private var prVisit: PrVisit? = null
    private var pregnancyCycleId: String? = null

    /**
     * Both hold dates in dd/MM/yyyy display form and stay null until a date is picked or bound
     * from an existing visit; toApiDate converts them only at save time.
     */
    private var newVisitDate: String? = null
    private var nextVisitDate: String? = null
    /**
     * The display pattern follows the device locale, while both API patterns use Locale.US so that
     * the strings sent to and read from the server keep a fixed form.
     */
    private val displayDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    }

    private val apiDateFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
    }

    private val apiDateTimeFormatter: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    }

    /**
     * Calendar.getInstance starts at the current moment, so a calendar that is never bound or
     * picked keeps that value.
     */
    private val newVisitCalendar: Calendar by lazy {
        Calendar.getInstance()
    }

    private val nextVisitCalendar: Calendar by lazy {
        Calendar.getInstance()
    }

    /**
     * These are two instances of the same class: the fragment-scoped one performs add or update
     * and drives the observers, and the activity-scoped one outlives this screen so the visit list
     * can be refreshed there.
     */
    private val prVisitViewModel: PrVisitViewModel by viewModels()
    private val prVisitViewModelShared: PrVisitViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // A missing or null PrVisit means a new visit. The cycle id is later force-unwrapped,
            // both when a new PrVisit is built and after a successful save.
            prVisit = it.getParcelable(ARG_PARAM1)
            pregnancyCycleId = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_pr_visit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These calls use requireView, so they must run here and not in onCreate. Binding runs
        // last so the labels it sets use the fields it has just filled.
        initView()
        initVisitDatePicker()
        initNextVisitDatePicker()
        initObservers()

        if (prVisit != null)
            bindPrVisitData()
    }
    private fun initObservers() {
        prVisitViewModel.loadingVisibility.observe(viewLifecycleOwner) { toggleProgress(it) }
        prVisitViewModel.errorLiveData.observe(viewLifecycleOwner) { showMessageToast(it) }
        // Any message is treated as a successful save. pregnancyCycleId!! throws if the second
        // argument was never supplied.
        prVisitViewModel.messageLiveData.observe(viewLifecycleOwner) {
            showMessageToast(it)
            prVisitViewModelShared.getPrVisitList(pregnancyCycleId!!)
            goBackToNewCycleFragment()
        }
    }

    private fun toggleProgress(progress: Boolean) {
        if (progress) {
            requireView().findViewById<ScrollView>(R.id.sv_main_pr_visit).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
        } else {
            requireView().findViewById<ScrollView>(R.id.sv_main_pr_visit).visibility = View.VISIBLE
            UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))
        }
    }

    private fun bindPrVisitData() {
        // A stored value such as yyyy-MM-dd or yyyy-MM-dd HH:mm:ss is shown as dd/MM/yyyy. A blank
        // value, or one starting with 0000, leaves the field null.
        newVisitDate = toDisplayDate(prVisit?.date)
        nextVisitDate = toDisplayDate(prVisit?.next_visit)

        // If a value cannot be parsed, the calendar keeps its current-time default.
        parseApiDate(prVisit?.date)?.let { newVisitCalendar.time = it }
        parseApiDate(prVisit?.next_visit)?.let { nextVisitCalendar.time = it }

        updateNewVisitDateLabel()
        updateNextVisitDateLabel()

        // A null field becomes empty text, so getPrVisitValues later reads an empty string back
        // instead of null.
        requireView().findViewById<EditText>(R.id.et_ovary_lft).setText(prVisit?.ovary_left ?: "")
        requireView().findViewById<EditText>(R.id.et_ovary_rt).setText(prVisit?.ovary_right ?: "")
        requireView().findViewById<EditText>(R.id.et_fetus).setText(prVisit?.fetus ?: "")
        requireView().findViewById<EditText>(R.id.et_utero_plancentral_unit).setText(prVisit?.placenta_unity ?: "")
    }



    private fun initNextVisitDatePicker() {
        requireView().findViewById<EditText>(R.id.et_date_of_next_visit).setOnClickListener {
            showNextVisitDatePicker()
        }
    }

    private fun showNextVisitDatePicker() {
        // Unlike the visit-date picker, no maximum date is set here, so a future next-visit date
        // is allowed.
        SingleDateAndTimePickerDialog.Builder(context)
            .mainColor(resources.getColor(R.color.app_green))
            .displayListener { picker ->

            }
            .title(getString(R.string.next_visit_date))
            .listener(
                SingleDateAndTimePickerDialog.Listener { date: Date ->
                    showNextVisitDatePickerResult(date)
                })
            .display()
    }

    private fun showNextVisitDatePickerResult(date: Date) {
        // The picker returns a date and time. The time survives in the calendar and in the Date
        // handed to the calendar dialog, but the display string drops it.
        nextVisitCalendar.time = date
        nextVisitDate = displayDateFormatter.format(nextVisitCalendar.time)
        updateNextVisitDateLabel()
        showAddNextVisitToCalendarDialog(date)
    }

    private fun updateNextVisitDateLabel() {
        requireView().findViewById<EditText>(R.id.et_date_of_next_visit).setText(nextVisitDate)
    }

    private fun updateNewVisitDateLabel() {
        requireView().findViewById<EditText>(R.id.et_date_of_visit).setText(newVisitDate)
    }

    private fun initVisitDatePicker() {
        requireView().findViewById<EditText>(R.id.et_date_of_visit).setOnClickListener {
            showNewVisitDatePicker()
        }
    }

    /**
     * maxDateRange(Date()) caps the selectable visit date at the moment the picker opens, so a
     * visit cannot be dated in the future.
     */
    private fun showNewVisitDatePicker() {
        SingleDateAndTimePickerDialog.Builder(context)
            .mainColor(resources.getColor(R.color.app_green))
            .displayListener { picker ->

            }
            .title(getString(R.string.new_visit_date))
            .maxDateRange(Date())
            .listener(
                SingleDateAndTimePickerDialog.Listener { date: Date ->
                    showNewVisitDatePickerResult(date)
                })
            .display()
    }

    private fun showNewVisitDatePickerResult(date: Date) {
        newVisitCalendar.time = date
        newVisitDate = displayDateFormatter.format(newVisitCalendar.time)
        updateNewVisitDateLabel()
    }

    private fun initView() {
        requireView().findViewById<TextView>(R.id.txtTitle).setText(R.string.new_visit)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { goBackToNewCycleFragment() }
        requireView().findViewById<Button>(R.id.btn_save_new_visit).setOnClickListener { postPrVisit() }
    }

    /**
     * The label has already been updated before this dialog appears, so choosing cancel keeps the
     * picked date and only skips the calendar event.
     */
    private fun showAddNextVisitToCalendarDialog(date: Date) {
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.save_next_visit_to_calendar_message)
            .setPositiveButton(android.R.string.ok) { dialog, _ ->
                dialog.dismiss()
                addCalendarEvent(date)
            }
            .setNegativeButton(android.R.string.cancel) { dialog, _ ->
                dialog.cancel()
            }.show()
    }

    /**
     * ACTION_EDIT with the event item MIME type asks a calendar app to open a prefilled event
     * editor. The begin time is in epoch milliseconds, and "+P2H" is a two-hour duration.
     */
    private fun addCalendarEvent(date: Date) {
        val title = getString(R.string.new_visit_date)

        val intent = Intent(Intent.ACTION_EDIT)
        intent.type = "vnd.android.cursor.item/event"
        intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, date.time)
        intent.putExtra(CalendarContract.Events.ALL_DAY, false)
        intent.putExtra(CalendarContract.Events.DURATION, "+P2H")
        intent.putExtra(CalendarContract.Events.TITLE, title)

        startActivity(intent)
    }

    private fun postPrVisit() {
        if (validate()) {
            // This order matters. For a new visit, getPrVisitValues stores a PrVisit with id "-1"
            // in prVisit, and only then does isNewVisit see that id and return true, routing the
            // save to addPrVisit.
            val prVisitValues = getPrVisitValues()
            if (isNewVisit()) {
                prVisitViewModel.addPrVisit(prVisitValues)
            } else {
                prVisitViewModel.updatePrVisit(prVisitValues)
            }
        }
    }

    /**
     * This returns true only when prVisit exists and its id is "-1". A null prVisit yields false.
     */
    private fun isNewVisit(): Boolean {
        val isNew = prVisit?.let { it.id == "-1" }
        isNew?.let { return isNew }
        return false
    }

    /**
     * An existing visit is mutated in place, so the object passed in the arguments changes even if
     * the save fails. A new visit gets id "-1" and is kept in prVisit, so repeated saves still go
     * through add until the screen closes.
     */
    private fun getPrVisitValues(): PrVisit {
        val ovaryLeft = requireView().findViewById<EditText>(R.id.et_ovary_lft).text.toString()
        val ovaryRight = requireView().findViewById<EditText>(R.id.et_ovary_rt).text.toString()
        val placentaUnity = requireView().findViewById<EditText>(R.id.et_utero_plancentral_unit).text.toString()
        val fetus = requireView().findViewById<EditText>(R.id.et_fetus).text.toString()
        // Display strings in dd/MM/yyyy form are turned into yyyy-MM-dd. A null next-visit date
        // stays null in the record.
        val visitDate = toApiDate(newVisitDate)
        val nextVisitApiDate = toApiDate(nextVisitDate)

        return if (prVisit != null) {
            prVisit?.ovary_left = ovaryLeft
            prVisit?.ovary_right = ovaryRight
            prVisit?.date = visitDate
            prVisit?.next_visit = nextVisitApiDate
            prVisit?.placenta_unity = placentaUnity
            prVisit?.fetus = fetus
            prVisit!!
        }else {
            val prVisitDto = PrVisit(
                "-1",
                pregnancyCycleId!!,
                visitDate,
                ovaryLeft,
                ovaryRight,
                placentaUnity,
                fetus,
                nextVisitApiDate
            )
            prVisit = prVisitDto
            prVisitDto
        }
    }

    /**
     * Only the visit date is required. The next-visit date and the four text fields may be left
     * empty.
     */
    private fun validate(): Boolean {
        var isValid = true
        var focusView: View? = null
        if (TextUtils.isEmpty(newVisitDate)) {
            requireView().findViewById<EditText>(R.id.et_date_of_visit).error = getString(R.string.select_start_date_error)
            focusView = requireView().findViewById<EditText>(R.id.et_date_of_visit)
            isValid = false
        }
        focusView?.requestFocus()
        return isValid
    }

    private fun goBackToNewCycleFragment() {
        parentFragmentManager.popBackStack()
    }

    // Tries the API date-time, API date and display formats in turn; zero dates count as empty
    private fun parseApiDate(rawDate: String?): Date? {
        if (rawDate.isNullOrBlank() || rawDate.startsWith("0000")) return null
        return try {
            // The date-time pattern must come first. SimpleDateFormat.parse(String) does not need
            // to consume the whole input, so the date-only pattern would accept a date-time string
            // and drop its time. A dd/MM/yyyy string fails both API patterns at the first
            // separator and falls through to the display pattern.
            apiDateTimeFormatter.parse(rawDate)
        } catch (e: ParseException) {
            try {
                apiDateFormatter.parse(rawDate)
            } catch (ignored: ParseException) {
                try {
                    displayDateFormatter.parse(rawDate)
                } catch (ignoredAgain: ParseException) {
                    null
                }
            }
        }
    }

    private fun toDisplayDate(rawDate: String?): String? {
        if (rawDate.isNullOrBlank() || rawDate.startsWith("0000")) return null
        val parsedDate = parseApiDate(rawDate)
        // If no pattern matches, the raw string is returned unchanged and shown as it is.
        return parsedDate?.let { displayDateFormatter.format(it) } ?: rawDate
    }

    private fun toApiDate(rawDate: String?): String? {
        // For a picked display value, the date-time and date patterns fail and the display pattern
        // succeeds, so the result is re-emitted as yyyy-MM-dd. Unparseable text is sent through
        // unchanged.
        if (rawDate.isNullOrBlank() || rawDate.startsWith("0000")) return null
        val parsedDate = parseApiDate(rawDate)
        return parsedDate?.let { apiDateFormatter.format(it) } ?: rawDate
    }

    companion object {
        // the fragment initialization parameters
        private const val ARG_PARAM1 = "param1"
        private const val ARG_PARAM2 = "param2"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @return A new instance of fragment NewPrVisitFragment.
         */
        @JvmStatic
        fun newInstance(param1: PrVisit?, pregnancyCycleId: String) =
            NewPrVisitFragment().apply {
                // The keys must match the ones read in onCreate. A null param1 is stored as null,
                // and onCreate reads that back as a new visit.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, pregnancyCycleId)
                }
            }
    }
}
