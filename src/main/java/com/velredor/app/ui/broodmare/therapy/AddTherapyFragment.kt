/*
 * Shows a form that creates a new therapy or edits an existing one for one estrous cycle, driven
 * by an activity-scoped TherapyViewModel. newInstance stores the therapy and cycle id as
 * arguments, and onCreate reads them back. onViewCreated then requests the category list,
 * registers observers, wires the views and, in edit mode, fills the fields. Spinner choices are
 * held in fields until save, when validate gates getTherapyWithData and then addTherapy or
 * updateTherapy. The addTherapyLiveData observer, guarded by saveSent, reloads the cycle's
 * therapies and pops back to the previous fragment.
 */
package com.velredor.app.ui.broodmare.therapy

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.os.Bundle
import android.text.TextUtils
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
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.velredor.app.R
import com.velredor.app.adapter.NewVisitSpinnerAdapter
import com.velredor.app.data.model.Therapy
import com.velredor.app.data.model.TherapyCategory
import com.velredor.app.data.model.TherapyCategoryDeletePost
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils
import com.google.android.material.snackbar.Snackbar

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class AddTherapyFragment : Fragment() {
    /**
     * Non-null means edit mode: it fills the form, relaxes the category check, keeps stored ids,
     * and sends updateTherapy instead of addTherapy.
     */
    private var therapyEdit: Therapy? = null
    private var estrousCycleId: String? = null
    /**
     * Holds the displayed text of the chosen spinner entry, not its index; when editing it starts
     * as the stored value.
     */
    private var route: String? = null
    private var frequency: String? = null
    /**
     * The TherapyCategory object at the selected spinner position, taken from
     * categoryListLiveData's current value; it is null until a list arrives or when the list is
     * empty.
     */
    private var category: TherapyCategory? = null
    // Set once this form sends its save; the shared addTherapyLiveData may still hold an earlier
    // form's true, which must not close this one.
    private var saveSent = false

    /**
     * The owner producer is the activity, so this ViewModel and its LiveData outlive the fragment
     * and are shared with other fragments of the same activity.
     */
    val viewModel: TherapyViewModel by viewModels({ requireActivity() })
    /**
     * The same pattern parses stored start dates and formats picked ones; day 5 of month index 2
     * formats as the year followed by "-03-05".
     */
    private val dateFormatter by lazy { SimpleDateFormat("yyyy-MM-dd", Locale.US) }

    /**
     * Seeds the date picker with today, or with the stored start date when editing and that date
     * parses.
     */
    val startDateCalendar: Calendar = Calendar.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys must match those written in newInstance.
        arguments?.let {
            therapyEdit = it.getParcelable("param1")
            estrousCycleId = it.getString("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_therapy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.insert_therapy)

        // The result comes back through categoryListLiveData; LiveData gives its latest value to
        // an observer once it becomes active, so requesting before observing loses nothing.
        viewModel.getAllTherapyCategories()
        initCategoryObserver()

        initProgressVisibilityObserver()
        initErrorMessageObserver()
        initAddTherapyObserver()

        // The spinners are set up before bindDataIfAvailable, so the stored route and frequency
        // are selected before the text fields are filled.
        initView()
        bindDataIfAvailable()
    }

    private fun bindDataIfAvailable() {
        therapyEdit?.let {
            requireView().findViewById<EditText>(R.id.et_drug_name).setText(it.drug)
            requireView().findViewById<EditText>(R.id.et_date_of_visit).setText(it.start_date)
            // A null duration becomes an empty field, which validate accepts.
            requireView().findViewById<EditText>(R.id.et_therapy_days).setText(it.days_duration ?: "")
            requireView().findViewById<EditText>(R.id.et_drug_dose).setText(it.dose)
            requireView().findViewById<EditText>(R.id.et_notes).setText(it.notes)

            it.start_date?.let { startDate ->
                try {
                    // A null parse result keeps the calendar's existing time.
                    startDateCalendar.time = dateFormatter.parse(startDate) ?: startDateCalendar.time
                } catch (e: ParseException) {
                    // Unparseable stored date: keep the current calendar value
                }
            }
        }
    }

    private fun initAddTherapyObserver() {
        viewModel.addTherapyLiveData.observe(viewLifecycleOwner) {
            // This skips any value the shared LiveData replays from an earlier form before this
            // one has saved.
            if (!saveSent) return@observe
            // The cycle's therapy list is reloaded in the shared ViewModel before the form closes.
            estrousCycleId?.let {
                viewModel.getTherapyByEsCycleId(it)
            }
            goBackToNewCycleFragment()
        }
    }

    private fun initErrorMessageObserver() {
        viewModel.errorLiveData.observe(viewLifecycleOwner) {
            showError(it)
        }
    }

    /**
     * A null message is ignored; the snackbar is anchored to the form's scroll view, and its
     * action only dismisses it.
     */
    private fun showError(message: String?) {
        if (message != null) {
            Snackbar.make(
                requireView().findViewById(R.id.sv_main),
                message,
                Snackbar.LENGTH_LONG
            ).setAction(getString(R.string.save)) { }
                .setActionTextColor(resources.getColor(android.R.color.holo_blue_dark))
                .show()
        }
    }

    private fun initProgressVisibilityObserver() {
        // While loading, the form is hidden and the progress overlay is shown; the else branch
        // restores the form.
        viewModel.loadingVisibility.observe(viewLifecycleOwner) { showProgressBar ->
            if (showProgressBar) {
                requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.GONE
                requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.VISIBLE
                UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))
            }
        }
    }

    private fun initAdministrationRouteSpinner() {
        val administrationRoutes = resources.getStringArray(R.array.administration_route_list)
        val adapter = NewVisitSpinnerAdapter(
            requireActivity(),
            R.layout.new_visit_spinner_item,
            R.id.tv_title,
            administrationRoutes.toList()
        )
        requireView().findViewById<Spinner>(R.id.spinner_route).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_route).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The position indexes the same array given to the adapter, so route gets the
                    // string the user sees.
                    route = administrationRoutes[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // In edit mode, the entry whose text equals the stored route is selected; equals compares
        // string content.
        therapyEdit?.let {
            route = it.route
            administrationRoutes.forEachIndexed { i, s ->
                if (s.equals(route))
                    requireView().findViewById<Spinner>(R.id.spinner_route).setSelection(i)
            }
        }
    }

    private fun initAdministrationFrequencySpinner() {
        val administrationFrequencies =
            resources.getStringArray(R.array.administration_frequency_list)
        val adapter = NewVisitSpinnerAdapter(
            requireActivity(),
            R.layout.new_visit_spinner_item,
            R.id.tv_title,
            administrationFrequencies.toList()
        )
        requireView().findViewById<Spinner>(R.id.spinner_frequency).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_frequency).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // Works like the route spinner: the position maps to the frequency string
                    // shown.
                    frequency = administrationFrequencies[position]
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        therapyEdit?.let {
            // The stored frequency is preselected by matching text, as for the route.
            frequency = it.frequency
            administrationFrequencies.forEachIndexed { i, s ->
                if (s.equals(frequency))
                    requireView().findViewById<Spinner>(R.id.spinner_frequency).setSelection(i)
            }
        }
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.iv_add_category).setOnClickListener {
            showAddCategoryDialog()
        }

        requireView().findViewById<ImageView>(R.id.iv_delete_category).setOnClickListener {
            showDeleteCategoryDialog()
        }

        // The date field is filled only through the picker.
        requireView().findViewById<EditText>(R.id.et_date_of_visit).setOnClickListener {
            showStartDatePicker()
        }

        requireView().findViewById<Button>(R.id.btn_add_therapy).setOnClickListener {
            callPostTherapyIfValid()
        }

        // Leaves without saving.
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            goBackToNewCycleFragment()
        }

        initAdministrationRouteSpinner()
        initAdministrationFrequencySpinner()
    }

    private fun goBackToNewCycleFragment() {
        // Returns to the fragment beneath this one in the parent fragment manager's back stack.
        parentFragmentManager.popBackStack()
    }

    /**
     * saveSent is set before the ViewModel call, so a result this save triggers passes the
     * observer's gate.
     */
    private fun callPostTherapyIfValid() {
        if (validate()) {
            val therapy = getTherapyWithData()
            saveSent = true
            if (therapyEdit == null) {
                viewModel.addTherapy(therapy)

            } else {
                viewModel.updateTherapy(therapy)
            }
        }
    }

    private fun getTherapyWithData(): Therapy {

        val drug: String = requireView().findViewById<EditText>(R.id.et_drug_name).text.toString()
        val startDate: String = requireView().findViewById<EditText>(R.id.et_date_of_visit).text.toString()
        // The text is trimmed before conversion: " 7 " gives 7, and blank gives null; validate has
        // already rejected non-numeric text.
        val duration: Int? =
            requireView().findViewById<EditText>(R.id.et_therapy_days).text.toString().trim()
                .toIntOrNull()
        val dosage: String? = requireView().findViewById<EditText>(R.id.et_drug_dose).text.toString()
        // Throws if the user has no id.
        var user: String = Utils.getUser().id!!
        // Throws if the fragment was built without a cycle id argument.
        var es_cycle: String = estrousCycleId!!
        val notes: String? = requireView().findViewById<EditText>(R.id.et_notes).text.toString()
        var category_id: String? = category?.id
        var therapy_id: String? = null

        // When editing, keep the stored owner, cycle and category unless new values are present
        therapyEdit?.let {
            therapy_id = it.id
            user = it.owner ?: user
            // The stored cycle wins over the argument when editing.
            es_cycle = it.es_cycle ?: estrousCycleId!!
            // A category picked in the spinner wins; otherwise the stored category id is kept.
            category_id = category_id ?: it.category_id
        }

        // A new therapy sends a null id; "0" is sent when neither spinner nor stored record gives
        // a category, and the duration is sent as a string or null.
        return Therapy(
            therapy_id, null,
            user, null,
            es_cycle, null,
            category_id ?: "0",
            drug,
            dosage, route, frequency, startDate, duration?.toString(), null, notes, null
        )
    }

    /**
     * The checks run in order and only the first failure is reported; for example, an empty date
     * with duration "x" shows just the date error.
     */
    private fun validate(): Boolean {

        var focusView: View? = null

        val startDateString: String =
            requireView().findViewById<EditText>(R.id.et_date_of_visit).text.toString()
        val durationString: String =
            requireView().findViewById<EditText>(R.id.et_therapy_days).text.toString().trim()

        if (TextUtils.isEmpty(startDateString)) {
            focusView = requireView().findViewById(R.id.et_date_of_visit)
            requireView().findViewById<EditText>(R.id.et_date_of_visit)
                .setError(getString(R.string.select_start_date_error))
        } else if (durationString.length > 0 && durationString.toIntOrNull() == null) {
            focusView = requireView().findViewById(R.id.et_therapy_days)
            requireView().findViewById<EditText>(R.id.et_therapy_days)
                .setError(getString(R.string.empty_field))
        } else if (category == null && therapyEdit == null) {
            Toast.makeText(activity, R.string.select_category, Toast.LENGTH_LONG)
                .show();
        } else {
            return true
        }

        // Focus moves only for field errors; the category failure shows a toast and sets no
        // focusView.
        focusView?.requestFocus()
        return false
    }

    private fun showStartDatePicker() {

        // Calendar months and the picker's months are both zero-based, so MONTH passes straight in
        // and set(year, month, day) takes it back.
        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            { _, year, month, dayOfMonth ->
                startDateCalendar.set(year, month, dayOfMonth)
                requireView().findViewById<EditText>(R.id.et_date_of_visit)
                    .setText(dateFormatter.format(startDateCalendar.time))
            },
            startDateCalendar.get(Calendar.YEAR),
            startDateCalendar.get(Calendar.MONTH),
            startDateCalendar.get(Calendar.DAY_OF_MONTH)
        )

        // Start dates later than now cannot be picked.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    private fun showAddCategoryDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())

        builder.setTitle(getString(R.string.add_therapy_category))

        // The fragment's root supplies layout parameters, but the view is not attached, because
        // the dialog takes it through setView.
        val viewInflated: View = LayoutInflater.from(context)
            .inflate(R.layout.text_input_treatment, requireView() as ViewGroup, false)

        val input: EditText = viewInflated.findViewById(R.id.input)
        builder.setView(viewInflated)

        builder.setPositiveButton(android.R.string.ok
        ) { dialog, which ->
            dialog.dismiss()

            // The name is sent as typed, including an empty string.
            postTherapyCategory(input.text.toString())
        }

        builder.setNegativeButton(android.R.string.cancel
        ) { dialog, which -> dialog.cancel() }

        builder.show()
    }

    private fun showDeleteCategoryDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle(getString(R.string.delete))
        builder.setMessage(getString(R.string.delete_therapy_category))

        builder.setPositiveButton(android.R.string.ok
        ) { dialog, which ->
            dialog.dismiss()

            // The selected spinner position indexes the current list directly, because
            // initCategorySpinner built the adapter from this list in the same order.
            viewModel.categoryListLiveData.value?.let {
                if (it.isNotEmpty()) {
                    val categoryPost =
                        TherapyCategoryDeletePost(it[requireView().findViewById<Spinner>(R.id.spinner_category).selectedItemPosition].id)
                    viewModel.deleteCategory(categoryPost)
                }
            }
        }

        builder.setNegativeButton(android.R.string.cancel
        ) { dialog, which -> dialog.cancel() }

        builder.show()
    }

    private fun postTherapyCategory(categoryName: String) {
        val user = Utils.getUser()
        // A new category is sent with id "0" and the current user's id as owner.
        viewModel.addCategory(TherapyCategory("0", user.id!!, categoryName, null))
    }

    private fun initCategoryObserver() {
        viewModel.categoryListLiveData.observe(viewLifecycleOwner) {
            // Each new list rebuilds the spinner, and a null name shows as an empty entry.
            initCategorySpinner(ArrayList(it.map { c -> c.name ?: "" }))

            // In edit mode, the category whose id equals the stored category_id is selected.
            therapyEdit?.let { therapy ->
                it.forEachIndexed { index, therapyCategory ->
                    if (therapyCategory.id.equals(therapy.category_id)) {
                        requireView().findViewById<Spinner>(R.id.spinner_category)
                            .setSelection(index)
                    }
                }
            }
        }
    }

    private fun initCategorySpinner(categoryList: ArrayList<String>) {
        val adapter = NewVisitSpinnerAdapter(
            requireActivity(),
            R.layout.new_visit_spinner_item,
            R.id.tv_title,
            categoryList.toList()
        )
        requireView().findViewById<Spinner>(R.id.spinner_category).adapter = adapter
        requireView().findViewById<Spinner>(R.id.spinner_category).onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    // The category is read from the LiveData's current list by position, which
                    // matches the adapter built from that list.
                    category = viewModel.categoryListLiveData.value?.get(position)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        // The new adapter shows its first entry without a selection event having been handled
        // yet, so that entry becomes the choice; an empty list (the last category deleted) leaves
        // none.
        category = viewModel.categoryListLiveData.value?.firstOrNull()
    }

    companion object {

        /**
         * Lets Java callers reach this as a static method.
         */
        @JvmStatic
        fun newInstance(therapy: Therapy?, estrousCycleId: String) =
            AddTherapyFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param1", therapy)
                    putString("param2", estrousCycleId)
                }
            }
    }
}
