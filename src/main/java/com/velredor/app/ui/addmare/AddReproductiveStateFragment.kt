/*
 * Lets the user pick a broodmare's reproductive state from two radio groups and a delivery-date
 * picker. The choice is kept in a string field and written to an activity-scoped view model only
 * when Save is pressed. The field starts as maiden in initView. It is then overwritten by
 * whichever radio or date listener fires last, and by the view model's observed value, which also
 * re-checks the matching buttons. A stored value is either a key from the two title arrays or
 * "child_birth_date " followed by a dd/MM/yyyy date. The back arrow and Save both pop the back
 * stack.
 */
package com.velredor.app.ui.addmare

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.ui.common.BaseFragment
import java.text.SimpleDateFormat
import java.util.Calendar

class AddReproductiveStateFragment : BaseFragment() {

    // Shared with the hosting activity
    private val viewModel: AddBroodmareViewModel by viewModels({ requireActivity() })
    private var param1: String? = null
    /**
     * The pending choice. It is null only before initView gives it the maiden key, so in practice
     * Save always has a value to store.
     */
    private var reproductiveState: String? = null
    /**
     * Formats picked dates as two-digit day/month plus four-digit year. Calendar months are
     * zero-based, so month index 2 from the picker prints as 03.
     */
    val sdf = SimpleDateFormat("dd/MM/yyyy")

    val reprodStatesTitles = arrayOf(
        "reprod_state_maiden",
        "reprod_state_childbirth",
        "reprod_state_non_pregnant"
    )

    /**
     * The order matches rb_not_covered and infertility types 1 to 3, and both the sub-option
     * listener and the observer rely on it by index.
     */
    val nonPregStatesTitles = arrayOf(
        "reprod_state_not_covered",
        "infertility_state_1 - infertility_state_1_description",
        "infertility_state_2 - infertility_state_2_description",
        "infertility_state_3 - infertility_state_3_description"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_reproductive_state, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initView needs the inflated view, because every lookup in it goes through requireView().
        initView()
        requireView().findViewById<TextView>(R.id.txtTitle).text =
            getString(R.string.reproductive_state)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    private fun initView() {
        // This default agrees with rb_new being checked below.
        reproductiveState = reprodStatesTitles[0]

        // The listeners are not attached yet, so these defaults fire no callbacks, and the state
        // is set directly above.
        requireView().findViewById<RadioButton>(R.id.rb_new).isChecked = true
        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).visibility = View.GONE

        requireView().findViewById<RadioButton>(R.id.rb_infertility_type_1).text =
            "${getString(R.string.infertility_state_1)}-${getString(R.string.infertility_state_1_description)}"
        requireView().findViewById<RadioButton>(R.id.rb_infertility_type_2).text =
            "${getString(R.string.infertility_state_2)}-${getString(R.string.infertility_state_2_description)}"
        requireView().findViewById<RadioButton>(R.id.rb_infertility_type_3).text =
            "${getString(R.string.infertility_state_3)}-${getString(R.string.infertility_state_3_description)}"

        // clearCheck() at 113 calls this with -1, which matches no branch, so the state stays at
        // the general non-pregnant key until a sub-option is picked.
        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types)
            .setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_not_covered -> reproductiveState = nonPregStatesTitles[0]
                    R.id.rb_infertility_type_1 -> reproductiveState = nonPregStatesTitles[1]
                    R.id.rb_infertility_type_2 -> reproductiveState = nonPregStatesTitles[2]
                    R.id.rb_infertility_type_3 -> reproductiveState = nonPregStatesTitles[3]
                }
            }

        requireView().findViewById<RadioGroup>(R.id.rg_reproductive_states)
            .setOnCheckedChangeListener { group, checkedId ->
                when (checkedId) {
                    R.id.rb_new -> {
                        reproductiveState = reprodStatesTitles[0]
                        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).visibility =
                            View.GONE

                    }

                    // Choosing this leaves the previous state in place. It becomes a date value
                    // only once a date is confirmed in showDatePicker.
                    R.id.rb_delivery_date -> {
                        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types).visibility =
                            View.GONE
                        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).visibility =
                            View.VISIBLE
                    }

                    // This stores only the general non-pregnant title. A sub-option must be
                    // checked to narrow it, so an earlier one is cleared.
                    R.id.rb_not_pregnant -> {
                        reproductiveState = reprodStatesTitles[2]
                        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types).clearCheck()
                        requireView().findViewById<RadioGroup>(R.id.rg_non_fertility_types).visibility =
                            View.VISIBLE
                        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).visibility =
                            View.GONE

                    }
                }
            }

        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).setOnClickListener {
            showDatePicker()
        }

        // Whatever state was last set by a listener, the picker or the observer is what gets
        // saved.
        requireView().findViewById<Button>(R.id.btn_save_reproductive_state).setOnClickListener {
            // A null state skips the save; the screen closes either way.
            reproductiveState?.let {
                viewModel.setReproductiveState(it)
            }

            requireActivity().supportFragmentManager.popBackStack()
        }

        // Registered last in initView, so a stored value overrides the defaults set above and
        // re-selects the matching radios.
        viewModel.reproductiveState.observe(viewLifecycleOwner) { stored ->
            var state = stored
            // The bare value "maiden" is treated as the maiden title key.
            if (state == "maiden") {
                state = reprodStatesTitles[0]
            }
            // This is set before the radios are checked, but checking them fires the listeners,
            // which can overwrite it. rb_not_pregnant sets the general key, and a following
            // sub-option then restores its own key.
            reproductiveState = state
            // The split relies on the single space inserted at 186, so "child_birth_date
            // dd/MM/yyyy" gives the date as parts[1]. Checking rb_delivery_date triggers the group
            // listener, which shows the date view.
            if (state.contains("child_birth_date")) {
                val parts = state.split(" ")
                requireView().findViewById<RadioButton>(R.id.rb_delivery_date).isChecked = true
                requireView().findViewById<TextView>(R.id.tv_date_of_delivery).text =
                    parts[1]
            } else if (state == reprodStatesTitles[0]) {
                requireView().findViewById<RadioButton>(R.id.rb_new).isChecked = true
            } else {
                // The value falls here when it is neither a date nor maiden. This also covers
                // reprodStatesTitles[1].
                requireView().findViewById<RadioButton>(R.id.rb_not_pregnant).isChecked = true

                if (state == nonPregStatesTitles[0]) {
                    requireView().findViewById<RadioButton>(R.id.rb_not_covered).isChecked = true
                } else if (state == nonPregStatesTitles[1]) {
                    requireView().findViewById<RadioButton>(R.id.rb_infertility_type_1).isChecked =
                        true
                } else if (state == nonPregStatesTitles[2]) {
                    requireView().findViewById<RadioButton>(R.id.rb_infertility_type_2).isChecked =
                        true
                } else if (state == nonPregStatesTitles[3]) {
                    requireView().findViewById<RadioButton>(R.id.rb_infertility_type_3).isChecked =
                        true
                } else if (state != reprodStatesTitles[2]) {
                    // Any unrecognised value falls back to not covered; the general title keeps
                    // no sub-option.
                    requireView().findViewById<RadioButton>(R.id.rb_not_covered).isChecked =
                        true
                }
            }
        }

    }

    /**
     * The dialog opens on today's date.
     */
    private fun showDatePicker() {
        val myCalendar = Calendar.getInstance()
        val dateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, month, day ->
                myCalendar.set(Calendar.YEAR, year)
                myCalendar.set(Calendar.MONTH, month)
                myCalendar.set(Calendar.DAY_OF_MONTH, day)
                requireView().findViewById<TextView>(R.id.tv_date_of_delivery).setText(
                    sdf.format(
                        myCalendar.getTime()
                    )
                )
                // The value is built from the TextView text just set, so the date part always has
                // sdf's format with no spaces, which keeps the observer's split valid.
                reproductiveState =
                    "child_birth_date ${requireView().findViewById<TextView>(R.id.tv_date_of_delivery).text}"
            }
        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            dateSetListener,
            myCalendar.get(Calendar.YEAR),
            myCalendar.get(Calendar.MONTH),
            myCalendar.get(Calendar.DAY_OF_MONTH)
        )
        // Dates after the present moment cannot be selected.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

    companion object {

        @JvmStatic
        fun newInstance(param1: String) =
            AddReproductiveStateFragment().apply {
                arguments = Bundle().apply {
                    // This stores the argument under the same "param1" key that onCreate reads.
                    putString("param1", param1)
                }
            }
    }
}
