/*
 * Shows one pregnancy cycle of a broodmare: ovulation and expected delivery dates, three
 * vaccination dates with done toggles, an editable note, and the list of pregnancy visits. The
 * cycle and its linked estrous cycle arrive as arguments built by newInstance, and onViewCreated
 * then wires the views, registers observers, fills in the cycle data and requests the visits.
 * Every edit to the cycle mutates the held object and sends it through pregnancyCycleViewModel.
 * Terminating the pregnancy chains a second update through estrousCycleVM, which ends the activity
 * with a result. Add, edit and birth screens replace the content of fl_pregnancy_cycle_holder.
 */
package com.velredor.app.ui.broodmare.pregnancycycle

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.PrVisitItemClickListener
import com.velredor.app.adapter.PrVisitsRecyclerAdapter
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.DateView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class PregnantCycleFragment : BaseFragment() {

    /**
     * The cycle being shown, read everywhere through getCycle(). Toggles, note saves and
     * termination change it in place before sending it. initCycleData skips filling the views when
     * it is null, but most handlers use !! and need it present.
     */
    private var pregnancyCycle: PregnancyCycle? = null
    /**
     * Only its id is used, to clear the pregnancy flag after termination. When it is null,
     * termination finishes the activity without that second update.
     */
    private var estrousCycle: EstrousCycle? = null

    private val pregnancyCycleViewModel by viewModels<PregnancyCycleViewModel>()
    /**
     * Scoped to the activity rather than the fragment, so the model and its LiveData outlive this
     * fragment while another fragment replaces it in the holder.
     */
    private val prVisitViewModel by viewModels<PrVisitViewModel>(ownerProducer = { requireActivity() })
    private val estrousCycleVM by viewModels<EstrousCycleViewModel>()

    private lateinit var prVisitRecyclerAdapter: PrVisitsRecyclerAdapter
    /**
     * Uses the default locale and time zone, so a parsed date is midnight local time of that day.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd")
    /**
     * Set only by the terminate dialog, so that the next success message from
     * pregnancyCycleViewModel goes on to update the estrous cycle. It is never cleared in this
     * class.
     */
    private var closePrCycle: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keys match the ones newInstance writes; without arguments both cycles stay null.
        arguments?.let { args ->
            pregnancyCycle = args.getParcelable("param1")
            estrousCycle = args.getParcelable("param2")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pregnant, container, false)
    }

    /**
     * initPrVisitRecycler must run before initPrVisitObserver, because that observer uses the
     * lateinit adapter it creates. The observers are registered before initCycleData and
     * loadPrVisitList start their requests.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initPrVisitRecycler()
        initPrVisitObserver()
        initCycleObserver()
        initCycleData()
        loadPrVisitList()
    }

    /**
     * Both view models drive the same rl_progress overlay, so whichever reported last decides its
     * visibility.
     */
    private fun initCycleObserver() {
        pregnancyCycleViewModel.loadingVisibility.observe(viewLifecycleOwner, {
            showProgress(it, view!!.findViewById<RelativeLayout>(R.id.rl_progress))
        })

        pregnancyCycleViewModel.errorLiveData.observe(viewLifecycleOwner, { error ->
            showMessageToast(error)
            // TYPE_NULL makes the note read-only again after any response; the edit button is
            // what makes it editable.
            view!!.findViewById<EditText>(R.id.et_note).inputType = InputType.TYPE_NULL
        })

        // After a successful cycle update the note is locked again. During termination the flow
        // continues by marking the estrous cycle as not pregnant.
        pregnancyCycleViewModel.messageLiveData.observe(viewLifecycleOwner, { msg ->
            showMessageToast(msg)
            view!!.findViewById<EditText>(R.id.et_note).inputType = InputType.TYPE_NULL
            if (closePrCycle) {
                updateEstrousCyclePregnancyStatus(false)
            }
        })

        estrousCycleVM.loadingVisibility.observe(viewLifecycleOwner, {
            showProgress(it, view!!.findViewById<RelativeLayout>(R.id.rl_progress))
        })

        estrousCycleVM.errorLiveData.observe(viewLifecycleOwner, { error ->
            showMessageToast(error)
            view!!.findViewById<EditText>(R.id.et_note).inputType = InputType.TYPE_NULL
        })

        // Fires only after the estrous update that termination starts. The extra tells the calling
        // activity that the estrous cycle changed, and then the activity closes.
        estrousCycleVM.updateLiveData.observe(viewLifecycleOwner, { msg ->
            showMessageToast(msg)
            val responseIntent = Intent()
            responseIntent.putExtra("promo_estrous_cycle", true)
            activity?.setResult(Activity.RESULT_OK, responseIntent)
            activity?.finish()
        })
    }

    private fun updateEstrousCyclePregnancyStatus(isPregnant: Boolean) {
        estrousCycle?.let {
            // A partial EstrousCycle: only the id and the pregnancy flag ("1" or "0") are set, and
            // every other field is null.
            val updateCycle = EstrousCycle(
                it.id, null, null, null, null, null, null, null, null,
                if (isPregnant) "1" else "0", null, null
            )
            estrousCycleVM.updateEstrousCycle(updateCycle)
        } ?: run {
            // Without an estrous cycle the caller still gets RESULT_OK, but without the extra.
            activity?.setResult(Activity.RESULT_OK)
            activity?.finish()
        }
    }


    private fun loadPrVisitList() {
        // Needs both the cycle and its id to be non-null; the result arrives in
        // prVisitListLiveData.
        prVisitViewModel.getPrVisitList(getCycle()!!.id!!)
    }

    private fun initPrVisitObserver() {
        // The adapter gets every list, including an empty one, so old rows are cleared while the
        // placeholder shows.
        prVisitViewModel.prVisitListLiveData.observe(viewLifecycleOwner, {
            if (it.isEmpty()) {
                view!!.findViewById<TextView>(R.id.tv_empty_visit).visibility = View.VISIBLE
            } else {
                view!!.findViewById<TextView>(R.id.tv_empty_visit).visibility = View.GONE
            }
            prVisitRecyclerAdapter.setVisits(it)
            prVisitRecyclerAdapter.notifyDataSetChanged()
        })

        // A load error shows the placeholder but leaves any rows the adapter already holds.
        prVisitViewModel.errorLiveData.observe(viewLifecycleOwner, {
            view!!.findViewById<TextView>(R.id.tv_empty_visit).visibility = View.VISIBLE
        })

        // A failed delete only shows a toast; the list is not reloaded.
        prVisitViewModel.deleteErrorLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
        })

        // Only a delete reports through the activity's view model; the visit form has its own.
        prVisitViewModel.messageLiveData.observe(viewLifecycleOwner, {
            showMessageToast(it)
            loadPrVisitList()
        })
    }

    private fun initPrVisitRecycler() {
        prVisitRecyclerAdapter = PrVisitsRecyclerAdapter(
            object : PrVisitItemClickListener {
                // Passes the tapped visit and the cycle id, so the form opens in edit mode.
                override fun onEdit(view: View, position: Int) {
                    val nextFrag =
                        NewPrVisitFragment.newInstance(prVisitRecyclerAdapter.getItem(position), getCycle()!!.id!!)
                    doFragmentTransition(nextFrag)
                }

                // Tapping a row itself does nothing.
                override fun onClick(view: View, position: Int) {

                }

                // The visit is read before the dialog opens, and its id must be non-null. The
                // outcome comes back through messageLiveData or deleteErrorLiveData.
                override fun onDelete(view: View, position: Int) {
                    val visit = prVisitRecyclerAdapter.getItem(position)
                    AlertDialog.Builder(context)
                        .setTitle(R.string.attention)
                        .setMessage(R.string.delete_ev_visit_message)
                        .setPositiveButton(android.R.string.yes) { _, _ -> prVisitViewModel.deletePrVisit(DeletePost(visit.id!!)) }
                        .setNegativeButton(android.R.string.no, null)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show()
                }
            }
        )
        view!!.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle).setHasFixedSize(false)
        view!!.findViewById<RecyclerView>(R.id.recycler_pregnant_cycle).adapter = prVisitRecyclerAdapter
    }

    private fun initView() {
        view!!.findViewById<ImageView>(R.id.btn_add).visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.pregnancy_check)

        // The status is set to "1" on the held cycle before the server answers, so the object
        // keeps it even if the update fails. The rest of termination runs in the messageLiveData
        // observer.
        view!!.findViewById<Button>(R.id.btn_cancel_pregnancy).setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle(R.string.terminate_pregnancy)
                .setMessage(R.string.are_you_sure)
                .setPositiveButton(R.string.yes) { _, _ ->
                    getCycle()!!.status = "1"
                    closePrCycle = true
                    updatePregnancyCycle(getCycle()!!)
                }
                .setNegativeButton(R.string.no, null)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        }

        // Hands the whole cycle to the birth form.
        view!!.findViewById<Button>(R.id.btn_child_birth).setOnClickListener {
            val nextFrag =
                NewBirthFragment.newInstance(getCycle()!!)
            doFragmentTransition(nextFrag)
        }

        // A null visit makes NewPrVisitFragment create a new visit for this cycle.
        view!!.findViewById<ImageView>(R.id.btn_add).setOnClickListener {
            val nextFrag =
                NewPrVisitFragment.newInstance(null, getCycle()!!.id!!)
            doFragmentTransition(nextFrag)
        }

        // Unlocks the note, which TYPE_NULL keeps read-only, and shows the keyboard. The note is
        // saved only by Enter in the key listener set in initCycleData.
        view!!.findViewById<AppCompatButton>(R.id.btn_edit_note).setOnClickListener {
            view!!.findViewById<EditText>(R.id.et_note).inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            view!!.findViewById<EditText>(R.id.et_note).requestFocus()
            val imm: InputMethodManager? =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            imm?.showSoftInput(view!!.findViewById<EditText>(R.id.et_note), InputMethodManager.SHOW_IMPLICIT)
        }

        view!!.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().finish()
        }
        // The same toggle logic serves all three vaccinations: any value other than "1" (null or
        // "0") becomes "1", and "1" becomes "0". The icon changes at once without waiting for the
        // server, and an error does not revert it.
        view!!.findViewById<ImageView>(R.id.iv_vaccination1).setOnClickListener {
            val cycle = getCycle() ?: return@setOnClickListener
            val subStatus = if (cycle.ehv_vaccination_1_done == "1") "0" else "1"
            cycle.ehv_vaccination_1_done = subStatus
            updatePregnancyCycle(cycle)
            if (subStatus == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination1).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination1).setImageBitmap(null)
            }
        }
        // Same toggle as the first vaccination, on ehv_vaccination_2_done.
        view!!.findViewById<ImageView>(R.id.iv_vaccination2).setOnClickListener {
            val cycle = getCycle() ?: return@setOnClickListener
            val subStatus = if (cycle.ehv_vaccination_2_done == "1") "0" else "1"
            cycle.ehv_vaccination_2_done = subStatus
            updatePregnancyCycle(cycle)
            if (subStatus == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination2).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination2).setImageBitmap(null)
            }
        }
        // Same toggle as the first vaccination, on ehv_vaccination_3_done.
        view!!.findViewById<ImageView>(R.id.iv_vaccination3).setOnClickListener {
            val cycle = getCycle() ?: return@setOnClickListener
            val subStatus = if (cycle.ehv_vaccination_3_done == "1") "0" else "1"
            cycle.ehv_vaccination_3_done = subStatus
            updatePregnancyCycle(cycle)
            if (subStatus == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination3).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination3).setImageBitmap(null)
            }
        }

    }

    /**
     * Fills every field from the cycle. A date that parseCycleDate rejects leaves its DateView as
     * the layout set it, and a done flag other than "1" clears the icon. The Enter key listener is
     * attached even when there is no cycle.
     */
    private fun initCycleData() {
        getCycle()?.let {
            view!!.findViewById<TextView>(R.id.tv_ovulation_date).text = it.ovulation_date
            parseCycleDate(it.birth_preview_date)?.let { date ->
                view!!.findViewById<DateView>(R.id.dv_delivery).setDate(date)
            }
            view!!.findViewById<EditText>(R.id.et_note).setText(it.notes)
            // Read-only until the edit button unlocks it.
            view!!.findViewById<EditText>(R.id.et_note).inputType = InputType.TYPE_NULL

            parseCycleDate(it.ehv_vaccination_date_1)?.let { date ->
                view!!.findViewById<DateView>(R.id.dv_vaccination1).setDate(date)
            }

            parseCycleDate(it.ehv_vaccination_date_2)?.let { date ->
                view!!.findViewById<DateView>(R.id.dv_vaccination2).setDate(date)
            }

            parseCycleDate(it.ehv_vaccination_date_3)?.let { date ->
                view!!.findViewById<DateView>(R.id.dv_vaccination3).setDate(date)
            }
            if (it.ehv_vaccination_1_done == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination1).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination1).setImageBitmap(null)
            }
            if (it.ehv_vaccination_2_done == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination2).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination2).setImageBitmap(null)
            }
            if (it.ehv_vaccination_3_done == "1") {
                view!!.findViewById<ImageView>(R.id.iv_vaccination3).setImageResource(R.mipmap.ic_complete)
            } else {
                view!!.findViewById<ImageView>(R.id.iv_vaccination3).setImageBitmap(null)
            }
        }
        // Only ACTION_DOWN of Enter saves and is consumed, so no newline reaches the text. The
        // whole cycle, with the new notes, is sent as the update.
        view!!.findViewById<EditText>(R.id.et_note).setOnKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent): Boolean {
                // If the event is a key-down event on the "enter" button
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Save the note and close the keyboard
                    val cycle = getCycle()!!
                    cycle.notes = view!!.findViewById<EditText>(R.id.et_note).text.toString()
                    updatePregnancyCycle(cycle)
                    hideKeyboard()
                    return true
                }
                return false
            }
        })
    }

    /**
     * Returns null for null or blank input, for strings starting with "0000", and for text the
     * pattern cannot parse. Parsing starts at the beginning and ignores trailing text, so a value
     * with a time after the day still yields that day. Out-of-range fields are not rejected
     * because the format is lenient, so a month of 13 rolls into the next year.
     */
    private fun parseCycleDate(rawDate: String?): Date? {
        rawDate?.let {
            if (rawDate.isNotBlank() && !rawDate.startsWith("0000")) {
                return try {
                    dateFormat.parse(rawDate)
                } catch (pe: ParseException) {
                    null
                }
            }
        }
        return null
    }

    private fun loadPregnancyCycle() {
    }

    /**
     * The single path for every cycle edit; the reply arrives in the messageLiveData or
     * errorLiveData observer.
     */
    private fun updatePregnancyCycle(cycle: PregnancyCycle) {
        pregnancyCycleViewModel.updatePregnancyCycle(cycle)
    }

    /**
     * doFragmentTransition - when called, it does a fragment transition as denoted by
     * the variables
     */
    private fun doFragmentTransition(nextFrag: Fragment) {
        // Every target screen goes into the same holder under the same tag.
        super.doFragmentTransaction(
            nextFrag,
            R.id.fl_pregnancy_cycle_holder,
            "param1_seed_selection"
        )
    }

    private fun getCycle(): PregnancyCycle? {
        return pregnancyCycle
    }

    companion object {
        @JvmStatic
        fun newInstance(pregnancyCycle: PregnancyCycle?, estrousCycle: EstrousCycle?) =
            PregnantCycleFragment().apply {
                // Either cycle may be null. onCreate reads them back under the same keys.
                arguments = Bundle().apply {
                    putParcelable("param1", pregnancyCycle)
                    putParcelable("param2", estrousCycle)
                }
            }
    }

}
