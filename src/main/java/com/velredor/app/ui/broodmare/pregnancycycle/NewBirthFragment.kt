/*
 * Lets the user pick a delivery date for a pregnancy cycle passed in through the arguments, then
 * closes that cycle with two updates sent through PregnancyCycleViewModel. Saving first sends a
 * patch carrying only the id and the birth date. When the view model publishes a message, two
 * flags move the flow on to a second patch that sets status to "1". After the message for that
 * second patch, the activity finishes with RESULT_OK and a "promo_estrous_cycle" extra. While a
 * request runs, the save button is disabled, and errors appear as toasts.
 */
package com.velredor.app.ui.broodmare.pregnancycycle

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.velredor.app.R
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.ui.common.BaseFragment
import java.text.SimpleDateFormat
import java.util.Calendar

private const val ARG_PARAM1 = "param1"

class NewBirthFragment : BaseFragment() {
    /**
     * Read from the arguments in onCreate; it stays null if the fragment was built without them,
     * and then every patch carries a null id.
     */
    private var pregnancyCycle: PregnancyCycle? = null
    /**
     * Stays null until a date is picked; saving is refused while it is null or empty.
     */
    private var birthDateString: String? = null
    /**
     * Starts at the current moment and keeps the last picked date, so reopening the picker starts
     * from it.
     */
    private val birthDate: Calendar = Calendar.getInstance()
    /**
     * Gives a zero-padded day, then month, then a four-digit year, separated by slashes, using the
     * default locale.
     */
    private val dateFormat = SimpleDateFormat("dd/MM/yyyy")
    /**
     * Together with the next flag, this decides what each reply on the shared messageLiveData
     * means: neither set means idle, this one set means the date reply is awaited, and the next
     * one set means the status reply is awaited.
     */
    private var waitingForBirthDateUpdate = false
    private var waitingForPregnancyClose = false
    private val pregnancyCycleViewModel: PregnancyCycleViewModel by viewModels()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            pregnancyCycle = it.getParcelable(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_birth, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initOnClick()
        initCycleObserver()
    }

    private fun initOnClick() {
        requireView().findViewById<TextView>(R.id.tv_date_of_delivery).setOnClickListener {
            showDeliveryDatePicker()
        }
        requireView().findViewById<AppCompatButton>(R.id.btn_save_pregnancy).setOnClickListener {
            // Disabled at once so a double tap cannot start two update chains; after that the
            // loading observer drives the button state.
            requireView().findViewById<AppCompatButton>(R.id.btn_save_pregnancy).isEnabled = false
            updatePregnancyCycle()
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    private fun updatePregnancyCycle() {
        // TextUtils.isEmpty treats null and "" alike.
        if (TextUtils.isEmpty(birthDateString)) {
            showMessageToast(getString(R.string.enter_delivery_date))
            // Re-enabled here because no request will run that could toggle it back through the
            // loading observer.
            requireView().findViewById<AppCompatButton>(R.id.btn_save_pregnancy).isEnabled = true
            return
        }
        // Set before the request so the reply observer treats it as the first step.
        waitingForBirthDateUpdate = true

        pregnancyCycleViewModel.updatePregnancyCycle(
            pregnancyCyclePatch(
                birthDate = birthDateString
            )
        )
    }

    private fun initCycleObserver() {
        pregnancyCycleViewModel.loadingVisibility.observe(viewLifecycleOwner,
            Observer<Boolean> { status ->
                showProgress(status, requireView().findViewById<RelativeLayout>(R.id.rl_progress))
                requireView().findViewById<AppCompatButton>(R.id.btn_save_pregnancy).isEnabled =
                    !status
            })
        pregnancyCycleViewModel.errorLiveData.observe(viewLifecycleOwner,
            Observer<String> { error ->
                showMessageToast(error)
            })
        pregnancyCycleViewModel.messageLiveData.observe(viewLifecycleOwner,
            Observer<String> {
                showMessageToast(it)
                // First reply: the flags swap and the status patch is sent. The toast is shown for
                // every reply, so the user sees both messages.
                if (waitingForBirthDateUpdate) {
                    waitingForBirthDateUpdate = false
                    waitingForPregnancyClose = true
                    pregnancyCycleViewModel.updatePregnancyCycle(
                        pregnancyCyclePatch(
                            status = "1"
                        )
                    )
                } else if (waitingForPregnancyClose) {
                    // Cleared before finishing so a repeated message does nothing more.
                    waitingForPregnancyClose = false
                    val intent = Intent()
                    intent.putExtra("promo_estrous_cycle", true)
                    // activity is a nullable getter; if the fragment is detached, the safe calls
                    // skip setting the result and finishing.
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
            })

    }

    private fun pregnancyCyclePatch(
        status: String? = null,
        birthDate: String? = null
    ): PregnancyCycle {
        // Only the id, status and birth date are filled; the remaining positional constructor
        // arguments are null.
        return PregnancyCycle(
            pregnancyCycle?.id, null, null, null, null, null, null, null, null, null,
            null, null, null, null, status, null, null, birthDate
        )
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: PregnancyCycle) =
            NewBirthFragment().apply {
                // The cycle is kept in the arguments bundle, so onCreate can read it again after
                // the fragment is recreated.
                arguments = Bundle().apply {
                    putParcelable(ARG_PARAM1, param1)
                }
            }
    }


    private fun showDeliveryDatePicker() {
        val datePickerDialog = DatePickerDialog(
            requireContext(),
            { _, year, month, dayOfMonth ->
                birthDate.set(year, month, dayOfMonth)
                // The Calendar is updated first, so the formatted string and the next picker start
                // both reflect the chosen day.
                birthDateString = dateFormat.format(birthDate.time)
                requireView().findViewById<TextView>(R.id.tv_date_of_delivery).text =
                    birthDateString
            }, birthDate.get(Calendar.YEAR), birthDate.get(Calendar.MONTH),
            birthDate.get(Calendar.DAY_OF_MONTH)
        )
        // The limit is the current time, so dates after today cannot be picked.
        datePickerDialog.datePicker.maxDate = System.currentTimeMillis()
        datePickerDialog.show()
    }

}
