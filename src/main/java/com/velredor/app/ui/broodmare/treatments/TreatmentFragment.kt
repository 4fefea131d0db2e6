/*
 * Shows the treatments of one estrous cycle as a list with a total cost, driven by a
 * TreatmentViewModel scoped to the hosting activity. onCreate reads the cycle id, a view-only flag
 * and a visit id from the arguments. onViewCreated then builds the views, attaches the LiveData
 * observers and requests the list. Those observers fill the rows, total, empty text and toasts,
 * and deletes and messages trigger a reload. Add and edit stack AddTreatmentFragment on top, while
 * "select previous" loads the user's treatments and copies a picked one into the current visit.
 */
package com.velredor.app.ui.broodmare.treatments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velredor.app.R
import com.velredor.app.adapter.OnTreatmentItemClickListener
import com.velredor.app.adapter.TreatmentRecyclerAdapter
import com.velredor.app.data.model.Treatment
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.Utils

/**
 * Argument keys that newInstance writes and onCreate reads back: param1 carries the cycle id,
 * param2 the view-only flag and param3 the visit id.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"
private const val ARG_PARAM3 = "param3"

class TreatmentFragment : BaseFragment(), OnTreatmentItemClickListener {
    private var estrousCycleId: String? = null
    private var adapter: TreatmentRecyclerAdapter? = null
    private var isViewOnly = false
    /**
     * "0" stands for no visit; it is also the fallback when the argument is absent, and it hides
     * the select-previous button.
     */
    private var ecVisitId: String = "0"
    /**
     * The ownerProducer ties this view model to the activity, so its data outlives this fragment's
     * view. The observers use viewLifecycleOwner so they detach when the view is destroyed.
     */
    private val treatmentViewModel:TreatmentViewModel by viewModels(ownerProducer = { requireActivity() })
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            estrousCycleId = it.getString(ARG_PARAM1)
            isViewOnly = it.getBoolean(ARG_PARAM2)
            ecVisitId = it.getString(ARG_PARAM3, "0")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_treatment, container, false)
    }

    /**
     * initView runs first so the adapter and views exist before any observer writes to them;
     * loading comes last, once the observers are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initObservers()
        loadTreatments()
    }

    private fun loadTreatments() {
        // Without a cycle id nothing is requested and the list stays as it was.
        estrousCycleId?.let { treatmentViewModel.getTreatmentByEstrousCycleId(it) }
    }

    private fun initObservers() {
        treatmentViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            showProgress(it, requireView().findViewById<LinearLayout>(R.id.ll_main_treatment))
        }
        // An error only shows the empty text; rows from an earlier list stay on screen.
        treatmentViewModel.errorLiveData.observe(viewLifecycleOwner,{
            requireView().findViewById<TextView>(R.id.tv_empty).visibility= View.VISIBLE
        })
        treatmentViewModel.messageLiveData.observe(viewLifecycleOwner,
            { showMessageToast(it) })
        treatmentViewModel.treatmentList.observe(viewLifecycleOwner,{

            // An empty list also replaces the rows and the total, so a deleted last treatment
            // leaves the screen.
            updateTreatmentList(it)
            updateTotalCost(it)
            if (it.size>0){
                requireView().findViewById<TextView>(R.id.tv_empty).visibility= View.GONE
            }else{
                requireView().findViewById<TextView>(R.id.tv_empty).visibility= View.VISIBLE
            }
        })
        // After a delete the list is fetched again, so the removed row disappears and the total is
        // recomputed.
        treatmentViewModel.deleteMessageLiveData.observe(viewLifecycleOwner,{
            showMessageToast(it)
            loadTreatments()
        })

        treatmentViewModel.ownerTreatmentList.observe(viewLifecycleOwner,{
            showPreviousTreatmentPicker(it)
        })
        // This is a second observer on messageLiveData, so every message both shows a toast
        // (above) and reloads the list.
        treatmentViewModel.messageLiveData.observe(viewLifecycleOwner,{
            loadTreatments()
        })



    }

    private fun showPreviousTreatmentPicker(treatments: ArrayList<Treatment>) {
        if (treatments.isEmpty()) {
            showMessageToast(getString(R.string.no_data_found))
            return
        }

        // Null names become blank rows; the items keep the list's order, so `which` indexes back
        // into treatments.
        val items = treatments.map { it.name ?: "" }.toTypedArray()
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.select_previous_treatment)
            .setItems(items) { _, which ->
                val selectedTreatment = treatments[which]
                // A new treatment with the picked one's fields, bound to the current visit and
                // cycle; the picked one stays with its own.
                val newTreatment = selectedTreatment.copy(
                    id = "0", es_cycle = estrousCycleId, ecVisitId = ecVisitId,
                )
                treatmentViewModel.addTreatment(newTreatment)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Costs are strings, and null or unparsable ones are skipped. For example "12.5", "abc", null
     * and "7" give 19.5, shown as "€ 19.5"; a whole sum such as 20 still prints as "20.0".
     */
    private fun updateTotalCost(treatmentList: ArrayList<Treatment>) {
        var total = 0.0

        for (treatment in treatmentList) {
            treatment.cost?.toDoubleOrNull()?.let {
                total += it
            }
        }
        requireView().findViewById<TextView>(R.id.tv_total_cost).text =
            "\u20ac $total"
    }

    private fun updateTreatmentList(list: java.util.ArrayList<Treatment>) {
        // The whole list is replaced and every row redrawn.
        adapter?.setData(list)
        adapter?.notifyDataSetChanged()
    }

    private fun initView() {
        requireView().findViewById<ImageView>(R.id.btn_add).visibility = View.VISIBLE
        adapter = TreatmentRecyclerAdapter(this, isViewOnly)
        requireView().findViewById<RecyclerView>(R.id.recycler_list_of_treatment).layoutManager = LinearLayoutManager(activity)
        requireView().findViewById<RecyclerView>(R.id.recycler_list_of_treatment).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_list_of_treatment).adapter = adapter
        requireView().findViewById<TextView>(R.id.txtTitle).text = getText(R.string.list_of_treatments)
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().supportFragmentManager.popBackStack()
        }
        requireView().findViewById<ImageView>(R.id.btn_add).setOnClickListener {
            gotoAddTreatment()
        }

        if (isViewOnly) {
            requireView().findViewById<ImageView>(R.id.btn_add).visibility = View.GONE
        } else {
            requireView().findViewById<ImageView>(R.id.btn_add).visibility = View.VISIBLE
        }
        // The button is shown only when the list is editable and bound to a real visit; copied
        // treatments need that visit id.
        val showPreviousButton = !isViewOnly && ecVisitId != "0"
        requireView().findViewById<Button>(R.id.btn_select_previous).apply {
            visibility = if (showPreviousButton) View.VISIBLE else View.GONE
        }
        requireView().findViewById<Button>(R.id.btn_select_previous).setOnClickListener {
            // If the current user has no id, the click does nothing.
            Utils.getUser().id?.let {
                treatmentViewModel.loadOwnerTreatments(it)
            }
        }
    }

    private fun gotoAddTreatment() {
        // A null treatment opens the form in add mode; a missing cycle id is passed as an empty
        // string.
        doFragmentTransaction(
            AddTreatmentFragment.newInstance(null, estrousCycleId ?: "", ecVisitId),
            "param1_seed_selection"
        )
    }

    private fun gotoEditTreatment(treatment: Treatment) {
        doFragmentTransaction(
            AddTreatmentFragment.newInstance(treatment, estrousCycleId ?: "", ecVisitId),
            "param1_seed_selection"
        )
    }

    /**
     * add keeps this fragment alive underneath, and addToBackStack lets back pop the new one. The
     * four animations are, in order, enter, exit, pop-enter and pop-exit.
     */
    private fun doFragmentTransaction(
        nextFrag: Fragment, tag: String
    ) {
        requireActivity().supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(
                R.anim.enter_from_right,
                R.anim.exit_to_left,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right
            )
            .add(R.id.fl_new_estrous_holder, nextFrag, tag)
            .addToBackStack(tag)
            .commit()
    }

    private fun showDeleteDialog(treatment: Treatment) {
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.delete_treatment)

            .setPositiveButton(
                android.R.string.yes
            ) { dialog, which ->
                attemptDeleteTreatment(treatment)
            }

            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    private fun attemptDeleteTreatment(treatment: Treatment) {
        // The !! throws if the treatment has no id.
        treatmentViewModel.deleteTreatment(DeletePost(treatment.id!!))
    }

    /**
     * Row taps are ignored; only the delete and edit callbacks act.
     */
    override fun onClick(view: View, position: Int) {
    }

    override fun onDeleteClick(view: View, position: Int) {
        // The position indexes the view model's current list, which has to match what the adapter
        // shows. The !! throws if no list has loaded yet.
        showDeleteDialog(treatmentViewModel.treatmentList.value!![position])
    }

    override fun onEditClick(view: View, position: Int) {
        gotoEditTreatment(treatmentViewModel.treatmentList.value!![position])
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         */
        @JvmStatic
        fun newInstance(
            param1: String,
            isViewOnly: Boolean = true,
            ecVisitId: String = "0"
        ): TreatmentFragment {
            // isViewOnly defaults to true and ecVisitId to "0", so a caller passing only the cycle
            // id gets a read-only list with neither the add button nor select-previous.
            val fragment = TreatmentFragment()
            val args = Bundle()
            args.putString(ARG_PARAM1, param1)
            args.putBoolean(ARG_PARAM2, isViewOnly)
            args.putString(ARG_PARAM3, ecVisitId)
            fragment.arguments = args
            return fragment
        }
    }
}
