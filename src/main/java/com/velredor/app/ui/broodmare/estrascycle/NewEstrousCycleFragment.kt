/*
 * Shows one estrous cycle and lets the user edit it. The cycle id comes from the arguments and is
 * loaded once the view exists. Each loaded cycle then starts loads of its therapy, its visits and
 * the mare's pregnancy cycles, and each result updates part of the screen. Stallion, semen type,
 * therapy and cycle data pass through view models scoped to the activity, so fragments added on
 * top through doFragmentTransaction can share them with this screen. Edits to the cycle are sent
 * by updateEstrousCyclePatch, which carries the cycle id plus the changed fields. The screen
 * becomes view-only when an open pregnancy cycle is found and the readOnly argument allows it.
 */
package com.velredor.app.ui.broodmare.estrascycle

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
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.EcVisitsRecyclerAdapter
import com.velredor.app.adapter.OnVisitCycleItemClickListener
import com.velredor.app.data.model.EcVisit
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.model.Therapy
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.ui.broodmare.selectstallion.SelectStallionListFragment
import com.velredor.app.ui.broodmare.therapy.AddTherapyFragment
import com.velredor.app.ui.broodmare.therapy.TherapyDetailsFragment
import com.velredor.app.ui.broodmare.therapy.TherapyViewModel
import com.velredor.app.ui.broodmare.treatments.TreatmentFragment
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.stallion.StallionViewModel
import com.velredor.app.ui.stallion.addstallion.SelectTypeOfSeedFragment
import com.velredor.app.util.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bundle keys that newInstance writes and onCreate reads: the cycle id and the readOnly flag.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Also receives the visit rows' callbacks, because initVisitRecyclerView passes this fragment to
 * EcVisitsRecyclerAdapter as its listener.
 */
class NewEstrousCycleFragment : BaseFragment(), OnVisitCycleItemClickListener {

    /**
     * Set only from the arguments, so the fragment must be built with newInstance or onViewCreated
     * throws on the !! below.
     */
    private var ecCycleId: String? = null
    private var visitListRecyclerAdapter: EcVisitsRecyclerAdapter? = null
    /**
     * Null until estrousCycleSingleLive delivers. Until then note saving, closing and opening a
     * new visit or therapy do nothing.
     */
    private var estrousCycle: EstrousCycle? = null

    /**
     * Scoped to the activity, so any fragment of the same activity that asks for its view models
     * with the activity as owner gets this same instance, including its stored cycle, stallion and
     * visit list.
     */
    private val viewModelEstrousCycle:EstrousCycleViewModel by viewModels({requireActivity()})
    val stallionViewModel: StallionViewModel by viewModels({requireActivity()})
    // The semen-type update answers here, so its success does not linger in the activity's
    // StallionViewModel, whose successMessage the stallion screens opened later would receive.
    private val semenTypeUpdateVM by viewModels<StallionViewModel>()
    private val therapyViewModel: TherapyViewModel by viewModels({requireActivity()})
    /**
     * Scoped to this fragment, unlike the activity-scoped models above, so its delete and update
     * messages reach only this screen.
     */
    private val viewModelEcVisit by viewModels<EcVisitViewModel>()
    private val pregnancyCycleVM by viewModels<PregnancyCycleViewModel>()
    /**
     * False means the next semenTypeLiveData value is only consumed (it just sets the flag to
     * true); only later values are saved as a semen-type choice.
     */
    private var updateStallion = false
    private var therapy: Therapy? = null
    private var isViewOnlyMode: Boolean = false
    /**
     * Defaults to true when no arguments exist. It only permits view-only mode, which
     * findOpenPregnancyCycle turns on.
     */
    private var canReadOnly: Boolean = true
    /**
     * The open pregnancy cycle (status "0") found in the latest list, or null. A non-null value
     * hides the close button.
     */
    private var openPrCycle: PregnancyCycle? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
             ecCycleId = it.getString(ARG_PARAM1)
            canReadOnly = it.getBoolean(ARG_PARAM2)
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? { return inflater.inflate(R.layout.fragment_new_cycler, container, false) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs before any data arrives, with isViewOnlyMode still false, so the editing buttons
        // start visible and the close button hidden.
        loadViewBasedOnMode()
        initVisitRecyclerView()
        initActions()
        initEstrousCycleObserver()
        initVisitListObserver()
        initEcVisitDeleteObserver()
        initPregnancyCycleObserver()
        initTherapyViewModelObserver()
        // Requested last, after all observers are registered, so the cycle and the loads it starts
        // are all observed.
        viewModelEstrousCycle.getEstrousCycleById(ecCycleId!!)
    }

    private fun initEcVisitDeleteObserver() {
        viewModelEcVisit.messageLiveData.observe(viewLifecycleOwner, Observer {
            showMessageToast(it)
            // A delete result reloads the visit list. This needs the cycle, with its id, to be
            // loaded already, or the !! throws.
            viewModelEstrousCycle.getVisitList(estrousCycle!!.id!!)
        })
        viewModelEcVisit.loadingVisibility.observe(viewLifecycleOwner, Observer {
            toggleProgressVisibility(it)
        })
        viewModelEcVisit.errorLiveData.observe(viewLifecycleOwner, Observer { showMessageToast(it) })
    }

    private fun initPregnancyCycleObserver() {
        // Disabled until the pregnancy cycles load or fail, so a tap cannot run the checks against
        // a list that has not arrived.
        requireView().findViewById<Button>(R.id.btn_pregnancy_diagnosis).isEnabled = false
        pregnancyCycleVM.pregnancyCycleList.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<Button>(R.id.btn_pregnancy_diagnosis).isEnabled = true
            // Reset first so a list without an open cycle clears a match left over from an earlier
            // delivery.
            openPrCycle = null;
            findOpenPregnancyCycle(it)
            updateCloseCycleVisibility()
        })

        pregnancyCycleVM.errorLiveData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<Button>(R.id.btn_pregnancy_diagnosis).isEnabled = true
        })
    }

    /**
     * Scans every entry, so the last cycle with status "0" becomes openPrCycle. For example,
     * statuses ["1","0","0"] keep the third. The diagnosis button instead picks the first match
     * with firstOrNull.
     */
    private fun findOpenPregnancyCycle(prCycles: List<PregnancyCycle>) {
        for(p in prCycles) {
            if(p.status.equals("0")) {
                 openPrCycle = p;
                if(canReadOnly)
                    // Only ever switches to view-only. No shown code switches it back to editable.
                    isViewOnlyMode = true
                loadViewBasedOnMode()
            }
        }
    }


    /**
     * Called again on each open-cycle match, so the edit buttons hide and the pregnant icon shows
     * once view-only mode is on.
     */
    private fun loadViewBasedOnMode() {
        requireView().findViewById<Button>(R.id.btn_select_stallion).visibility =  if(isViewOnlyMode) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_select_type_of_seed).visibility = if(isViewOnlyMode) View.GONE else View.VISIBLE
        requireView().findViewById<Button>(R.id.btn_add_note).visibility = if(isViewOnlyMode) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.tv_new_visit).visibility = if(isViewOnlyMode) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_pregnant).visibility = if(isViewOnlyMode) View.VISIBLE else View.GONE
        updateCloseCycleVisibility()
    }

    /**
     * The cycle can be closed by hand only if all of these hold: it is loaded, the screen is
     * editable, its status is "open" (any case), it is not marked pregnant, its pregnancy cycles
     * have loaded and none is open, and no visit is inseminated. If nothing is loaded yet, the
     * button stays hidden.
     */
    private fun canManuallyCloseCycle() : Boolean{
        // An existing comment lists the conditions. The pregnancy and visit observers call
        // updateCloseCycleVisibility again when their data arrives, because each can change the
        // result.
        val cycle = estrousCycle ?: return false
        return !isViewOnlyMode
                && cycle.status?.equals("open", ignoreCase = true) == true
                && cycle.pregnant != "1"
                && pregnancyCycleVM.pregnancyCycleList.value != null && openPrCycle == null
                && !hasInseminated()
    }

    private fun updateCloseCycleVisibility() {
        requireView().findViewById<Button>(R.id.btn_close_cycle).visibility =
            if (canManuallyCloseCycle()) View.VISIBLE else View.GONE
    }

    private fun initActions() {
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener { requireActivity().finish() }
        requireView().findViewById<ImageView>(R.id.tv_new_visit).setOnClickListener { gotoNewVisitFragment(null) }
        requireView().findViewById<Button>(R.id.btn_select_stallion).setOnClickListener { gotoStallionSelection() }
        requireView().findViewById<Button>(R.id.btn_treatments).setOnClickListener{ gotoViewTreatmentsFragment() }
        requireView().findViewById<Button>(R.id.btn_therapy).setOnClickListener{ onTherapyClickedAction() }
        requireView().findViewById<Button>(R.id.btn_add_note).setOnClickListener {
            // The note field is read-only (TYPE_NULL) after binding, so tapping the button makes
            // it an editable sentence-case text field and opens the keyboard on it.
            requireView().findViewById<EditText>(R.id.et_note).setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            requireView().findViewById<EditText>(R.id.et_note).requestFocus()
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(requireView().findViewById<EditText>(R.id.et_note), InputMethodManager.SHOW_IMPLICIT)

        }
        // Only the Enter key's down event saves, so one press sends one patch. Other keys return
        // false and type as usual. The notesLiveData observer later makes the field read-only
        // again.
        requireView().findViewById<EditText>(R.id.et_note).setOnKeyListener { v, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                updateEstrousCyclePatch(notes = requireView().findViewById<EditText>(R.id.et_note).text.toString())
                hideKeyboard()
                true
            } else false
        }
        requireView().findViewById<Button>(R.id.btn_select_type_of_seed).setOnClickListener{
            // The current semen type comes from the stallion chosen in this activity first, then
            // from the loaded cycle's stallion_match, else "". For example, with no stallion
            // picked and stallion_match.semen_type "x", "x" is passed on.
            val sType =
                viewModelEstrousCycle.stallionLive.value?.semen_type
                    ?: estrousCycle?.stallion_match?.semen_type
                    ?: ""
            // Resetting the flag makes the semenTypeLiveData observer skip the next value it
            // receives, so a value seeded here is not treated as a user choice.
            updateStallion = false
            stallionViewModel.setSemenType(sType)
            doFragmentTransaction(SelectTypeOfSeedFragment.newInstance(""), "select_semen_list")
        }

        // A confirmed close sends status "close", pregnant "0" and today's date as the diagnosis.
        // It then finishes the activity with RESULT_OK, so the mare's details reload, without
        // waiting for the update's result.
        requireView().findViewById<Button>(R.id.btn_close_cycle).setOnClickListener{
            // Without a loaded cycle that has a non-blank id, the tap does nothing and no dialog
            // opens.
            val cycle = estrousCycle ?: return@setOnClickListener
            if(cycle.id.isNullOrBlank())
                return@setOnClickListener
            // The date pattern uses Locale.US, so the digits stay ASCII whatever the device
            // locale. Choosing no just closes the dialog.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.attention)
                .setMessage(R.string.alert_message_close_es_cycle_confirm)
                .setPositiveButton(R.string.yes) { _, _ ->
                    updateEstrousCyclePatch(
                        status = "close",
                        pregnant = "0",
                        diagnosis = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
                    )
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()
                }
                .setNegativeButton(R.string.no, null)
                .show()
        }

        requireView().findViewById<Button>(R.id.btn_pregnancy_diagnosis).setOnClickListener {
            // Holds only if the pregnancy list has loaded. After a load error the value may be
            // null, and the tap goes on to the insemination and stallion checks.
            val prCycle: PregnancyCycle? =
                pregnancyCycleVM.pregnancyCycleList.value?.firstOrNull {
                    it.status == "0"
                }
            if (prCycle != null) {
                val intent = Intent(activity, PregnancyCycleActivity::class.java)
                intent.putExtra("pregnancy_cycle", prCycle)
                intent.putExtra("estrous_cycle", estrousCycle)
                startActivity(intent)
            } else if (!hasInseminated()) {
                showMessageToast(getString(R.string.broodmare_not_inseminated))
            } else if (!hasAssignedStallion()) {
                showMessageToast(getString(R.string.error_message_no_stallion_selected_for_insemination))
            } else {
                gotoPregnancyDiagnosisFragment()
            }
        }
    }

    private fun hasAssignedStallion(): Boolean {
        val stallionId = assignedStallionId()
        // A stallion id of "0" counts as no stallion, the same as null or empty.
        return !stallionId.isNullOrEmpty() && stallionId != "0"
    }

    /**
     * The first non-null id wins: the stallion chosen in this activity, then the cycle's
     * stallion_match, then the cycle's stallion field. For example, with no pick and no match, a
     * stallion field of "0" is returned, and callers reject it.
     */
    private fun assignedStallionId(): String? =
        viewModelEstrousCycle.stallionLive.value?.id
            ?: estrousCycle?.stallion_match?.id
            ?: estrousCycle?.stallion

    private fun gotoStallionSelection() { doFragmentTransaction(SelectStallionListFragment.newInstance(), "select_stallion_list") }

    private fun initEstrousCycleObserver() {
        viewModelEstrousCycle.estrousCycleSingleLive.observe(viewLifecycleOwner, Observer {
            // Each delivered cycle starts the dependent loads. It needs both id and broodmare to
            // be non-null, or the !! calls throw.
            estrousCycle = it; initView()
            getTherapy(it)
            bindEstrousCycleData(it)
            viewModelEstrousCycle.getVisitList(estrousCycle!!.id!!)
             pregnancyCycleVM.getPregnancyCycleByBroodmare(it.broodmare!!)
        })


        viewModelEstrousCycle.loadingVisibility.observe(viewLifecycleOwner, Observer {
            toggleProgressVisibility(it) })

        viewModelEstrousCycle.errorLiveData.observe(viewLifecycleOwner, Observer {
            showMessageToast(it) })

        viewModelEstrousCycle.notesLiveData.observe(viewLifecycleOwner, Observer {
            // The saved notes replace the field's text, and TYPE_NULL makes it read-only again
            // after editing.
            requireView().findViewById<EditText>(R.id.et_note).setText(it)
            requireView().findViewById<EditText>(R.id.et_note).setInputType(InputType.TYPE_NULL)
        })

        // LiveData also replays a value it already holds when this observer attaches, so every
        // delivered stallion, including a replayed one, is shown and sent as the cycle's stallion.
        viewModelEstrousCycle.stallionLive.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<TextView>(R.id.tv_stallion_name).text = it.name

            // Set Type Of Seed
            val sType = it.semen_type
            requireView().findViewById<TextView>(R.id.tv_semen_type).text =
            if (!sType.isNullOrBlank() && Utils.getStringResourceByName(sType) != null)
                    Utils.getStringResourceByName(sType)
                else sType ?: ""
            updateEstrousCyclePatch(stallion = it.id);})

        stallionViewModel.semenTypeLiveData.observe(viewLifecycleOwner, Observer {
            val semenType = it
            // Consumes one value while the flag is false, including a value replayed when the
            // observer attaches, and then lets later values through.
            if (updateStallion.not()) { updateStallion = true; return@Observer }
            val stallionId = assignedStallionId()
            if (stallionId.isNullOrBlank() || stallionId == "0") {
                 showMessageToast(getString(R.string.select_stallion))
            } else {
                // Writes the new type into the in-memory stallion objects, so the seed button's
                // next prefill and the screen agree with what was sent.
                viewModelEstrousCycle.stallionLive.value?.semen_type = semenType
                estrousCycle?.stallion_match?.semen_type = semenType
                semenTypeUpdateVM.updateStallionSemenType(stallionId, semenType)
                if (Utils.getStringResourceByName(semenType) != null)
                    requireView().findViewById<TextView>(R.id.tv_semen_type).text = Utils.getStringResourceByName(semenType)
                else
                requireView().findViewById<TextView>(R.id.tv_semen_type).text = semenType
            }
        })
        stallionViewModel.errorMessage.observe(viewLifecycleOwner, Observer { showMessageToast(it) })
        stallionViewModel.successMessage.observe(viewLifecycleOwner, Observer { showMessageToast(it) })
        semenTypeUpdateVM.errorMessage.observe(viewLifecycleOwner, Observer { showMessageToast(it) })
        semenTypeUpdateVM.successMessage.observe(viewLifecycleOwner, Observer { showMessageToast(it) })
    }

    private fun getTherapy(ecCycle: EstrousCycle) {
        // Needs a non-null cycle id. The result arrives in initTherapyViewModelObserver.
        therapyViewModel.getTherapyByEsCycleId(ecCycle.id!!)
    }

    private fun initTherapyViewModelObserver() {
        therapyViewModel.therapyListLiveData.observe(viewLifecycleOwner, Observer {
            // Only the first therapy in the list is kept and opened. An empty list leaves any
            // earlier therapy in the field.
            if (it.isNotEmpty()) {
                therapy = it[0]
                requireView().findViewById<Button>(R.id.btn_therapy).setText(R.string.view_therapy)
                requireView().findViewById<Button>(R.id.btn_therapy).setEnabled(true);
            } else {
                // In view-only mode an empty list disables the button, so no therapy can be added.
                // Otherwise the button offers to insert one.
                if (isViewOnlyMode) {
                    requireView().findViewById<Button>(R.id.btn_therapy).setText(R.string.no_therapy)
                    requireView().findViewById<Button>(R.id.btn_therapy).setEnabled(false);
                } else {
                    requireView().findViewById<Button>(R.id.btn_therapy).isEnabled = true;
                    requireView().findViewById<Button>(R.id.btn_therapy).setText(R.string.insert_therapy)
                }

            }
        })
    }

    /**
     * Does nothing if no cycle with an id is loaded. Every parameter left null is sent as null, so
     * each call carries only the fields its caller names.
     */
    private fun updateEstrousCyclePatch(
        status: String? = null,
        pregnant: String? = null,
        diagnosis: String? = null,
        stallion: String? = null,
        notes: String? = null
    ) {
        val cycleId = estrousCycle?.id ?: return
        // The constructor is positional, so each argument's slot must match EstrousCycle's
        // parameter order: status is sixth, diagnosis eighth, stallion ninth, pregnant tenth and
        // notes eleventh.
        val esCycle = EstrousCycle(cycleId, null, null, null, null, status, null, diagnosis, stallion, pregnant, notes, null)
        viewModelEstrousCycle.updateEstrousCycle(esCycle)
    }

    private fun initVisitListObserver() {
        viewModelEstrousCycle.visitListLive.observe(viewLifecycleOwner, Observer {
            // An empty list also replaces the rows, so a deleted last visit leaves the screen.
            visitListRecyclerAdapter?.setVisits(it)
            visitListRecyclerAdapter?.notifyDataSetChanged()
            if (it.isNotEmpty()) {
                requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility = View.GONE
            } else {
                requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility = View.VISIBLE
            }
            // Visit insemination flags decide hasInseminated, so each new list can show or hide
            // the close button.
            updateCloseCycleVisibility()
        })

        viewModelEstrousCycle.errorVisitLiveData.observe(viewLifecycleOwner, Observer {
            // A load error shows the empty-list text but leaves any rows already displayed.
            requireView().findViewById<TextView>(R.id.tv_empty_visit).visibility = View.VISIBLE
        })
    }

    private fun bindEstrousCycleData(estrousCycle: EstrousCycle) {
        requireView().findViewById<EditText>(R.id.et_note).setText(estrousCycle.notes)
        requireView().findViewById<EditText>(R.id.et_note).setInputType(InputType.TYPE_NULL)
        estrousCycle.stallion_match?.let {
            requireView().findViewById<TextView>(R.id.tv_stallion_name).text = it.name
            if (it.semen_type != null) {
                if (Utils.getStringResourceByName(it.semen_type!!) != null)
                    requireView().findViewById<TextView>(R.id.tv_semen_type).text = Utils.getStringResourceByName(it.semen_type!!)
                else
                    requireView().findViewById<TextView>(R.id.tv_semen_type).text = it.semen_type
            } else {
                // Here semen_type is null, and a null text leaves the TextView empty.
                requireView().findViewById<TextView>(R.id.tv_semen_type).text = it.semen_type
            }
        }

        // Only "0" or null shows the sad icon. Any other value, not just "1", shows the happy one.
        if (estrousCycle.pregnant == "0" || estrousCycle.pregnant == null) {
            requireView().findViewById<ImageView>(R.id.iv_pregnant)
                .setImageResource(R.mipmap.sad_smiley)
        } else {
            requireView().findViewById<ImageView>(R.id.iv_pregnant)
                .setImageResource(R.mipmap.happy_smiley)
        }
    }

    /**
     * Both the cycle and the visit view models drive this, so whichever reports last decides
     * whether the content or the progress view is shown.
     */
    private fun toggleProgressVisibility(show: Boolean) {
        if (show) {
            requireView().findViewById<NestedScrollView>(R.id.sv_main_estrous).setVisibility(View.GONE)
            requireView().findViewById<RelativeLayout>(R.id.rl_progress)
                .setVisibility(View.VISIBLE)
        } else {
            requireView().findViewById<NestedScrollView>(R.id.sv_main_estrous).setVisibility(View.VISIBLE)
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).setVisibility(View.GONE)
        }
    }

    private fun initVisitRecyclerView() {
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).layoutManager =
            LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).setHasFixedSize(false)
        // Made before the visit observer is registered. The observer's ?. calls would otherwise
        // drop a list that arrived with no adapter.
        visitListRecyclerAdapter = EcVisitsRecyclerAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.recycler_past_closed_cycle).adapter =
            visitListRecyclerAdapter
    }

    private fun initView() {
        estrousCycle?.let {
            // For example, name "A" and id "12" give "A - ID Ciclo:12".
            requireView().findViewById<TextView>(R.id.txtTitle).text =
                it.name + " - ID Ciclo:" + it.id
        }
    }

    /**
     * Row taps as a whole do nothing. Only the row's delete, edit and insemination callbacks act.
     */
    override fun onClick(view: View, position: Int) {}

    private fun hasInseminated(): Boolean {
        // Reads the visit list held in the view model, so it is false before visits load or when
        // none has insemination "1".
        viewModelEstrousCycle.visitListLive.value?.let {
            for (visit in it) {
                if (visit.insemination == "1")
                    return true
            }
        }
        return false
    }

    // Both need the loaded cycle; while it is missing (its load failed) a tap does nothing.
    private fun gotoNewVisitFragment(ecVisit : EcVisit?) {  estrousCycle?.let { doFragmentTransaction(NewEcVisitFragment.newInstance(ecVisit, it), "param1_seed_selection") } }

    /**
     * Reached only when therapy is non-null (see onTherapyClickedAction). The therapy screen may
     * edit only when this screen is not view-only.
     */
    private fun gotoViewTherapyFragment() { doFragmentTransaction(TherapyDetailsFragment.newInstance(therapy!!, !isViewOnlyMode), "param1_seed_selection") }

    /**
     * Throws if no cycle is loaded.
     */
    private fun gotoPregnancyDiagnosisFragment() { doFragmentTransaction(PregnancyDiagnosisFragment.newInstance(estrousCycle!!), "param1_seed_selection") }

    private fun gotoAddTherapyFragment() { estrousCycle?.let { doFragmentTransaction(AddTherapyFragment.newInstance(null, it.id!!), "param1_seed_selection") } }

    /**
     * Opens even without a loaded cycle, passing an empty id.
     */
    private fun gotoViewTreatmentsFragment() { doFragmentTransaction(TreatmentFragment.newInstance(estrousCycle?.id ?: "", isViewOnlyMode), "param1_seed_selection") }

    private fun onTherapyClickedAction() {
        if(therapy == null) {
            gotoAddTherapyFragment()
        } else {
            gotoViewTherapyFragment()
        }
    }

    /**
     * Asks for confirmation before deleting the visit at that position. The list must be loaded,
     * or the !! throws.
     */
    override fun onCancelClicked(view: View, position: Int) { showDeleteEvVisitDialog(viewModelEstrousCycle.visitListLive.value!!.get(position)) }

    /**
     * Opens the visit form filled with that visit. If the list is not loaded, the form opens for a
     * new visit.
     */
    override fun onEditClicked(view: View, position: Int) { gotoNewVisitFragment(viewModelEstrousCycle.visitListLive.value?.get(position)) }

    override fun onAiClicked(view: View, position: Int) {
        val visit = viewModelEstrousCycle.visitListLive.value?.get(position) ?: return
        val stallionId = assignedStallionId()
        // An insemination needs an assigned stallion (not "0"), so without one only a toast shows.
        if (stallionId.isNullOrEmpty() || stallionId == "0") {
            showMessageToast(getString(R.string.select_stallion))
                return
        }

        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.insemination_confirmation_msg)
            .setPositiveButton(R.string.yes) { _, _ -> attemptInseminateEcVisit(visit) }
            .setNegativeButton(R.string.no) { _, _ -> visitListRecyclerAdapter?.notifyDataSetChanged() }
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun showDeleteEvVisitDialog(visit: EcVisit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.delete_ev_visit_message)
            .setPositiveButton(android.R.string.yes) { _, _ -> attemptDeleteEcVisit(visit) }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun attemptDeleteEcVisit(visit: EcVisit) {
        // Needs a visit id. The result comes back through messageLiveData, whose observer reloads
        // the list.
        val deletePost = DeletePost(visit.id!!)
        viewModelEcVisit.deleteEcVisit(deletePost)
    }

    private fun attemptInseminateEcVisit(visit: EcVisit) {
        val visitId = visit.id ?: return
        // Toggles the insemination flag of the visit
        val insemination = if(visit.insemination =="0" || visit.insemination == null) "1" else "0"
        // Positional like the cycle patch: the insemination value fills the tenth slot, and every
        // other field is null.
        val inseminationUpdate = EcVisit(visitId, null, null, null, null, null, null, null, null, insemination, null, null, null, null)
        viewModelEcVisit.updateEcVisit(inseminationUpdate)
    }

    /**
     * Adds the next screen on top in fl_new_estrous_holder instead of replacing, and pushes the
     * step onto the back stack under the tag, so Back pops it and returns here. The last two
     * animations play when it pops.
     */
    private fun doFragmentTransaction(nextFrag: Fragment, tag: String) {
        requireActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .add(
                R.id.fl_new_estrous_holder,
                nextFrag,
                tag
            )
            .addToBackStack(tag)
            .commit();
    }

    private fun doReplaceFragmentTransaction(nextFrag: Fragment, tag: String) {
        requireActivity().getSupportFragmentManager().beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .replace(
                R.id.fl_new_estrous_holder,
                nextFrag,
                tag
            )
            .commit();
    }

    companion object {
        @JvmStatic
        fun newInstance(estrousCycleId: String, readOnly : Boolean) =
            NewEstrousCycleFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, estrousCycleId)
                    putBoolean(ARG_PARAM2, readOnly)
                }
            }
    }
}
