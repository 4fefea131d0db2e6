/*
 * Displays one broodmare passed in through the fragment arguments, and links to its breeder,
 * reproductive state, closed cycles, estrous and pregnancy cycles, editing and deletion. When the
 * view is created, the fragment wires the buttons, fills the fields, attaches the observers and
 * then asks for estrous cycles. When estrous loading finishes, a pregnancy-cycle request follows,
 * and that list sets openPgCycle, pregnancyCycleLoaded and the label of the cycle button. The
 * observers set openPgCycle and openEcCycle, and the cycle button reads them to pick a screen. The
 * result launchers reload cycles or replace the broodmare, and mark the host activity RESULT_OK.
 */
package com.velredor.app.ui.broodmare.details

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels

import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.data.model.EstrousCycle
import com.velredor.app.data.model.PregnancyCycle
import com.velredor.app.data.post.DeletePost
import com.velredor.app.ui.addmare.AddBroodMareActivity
import com.velredor.app.ui.addmare.AddBroodmareViewModel
import com.velredor.app.ui.breeder.BreederDetailsActivity
import com.velredor.app.ui.broodmare.closedcycle.MareClosedCycleActivity
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.broodmare.estrascycle.NewEstrousActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleActivity
import com.velredor.app.ui.broodmare.pregnancycycle.PregnancyCycleViewModel
import com.velredor.app.ui.broodmare.reproductive.MareReproductiveStateActivity
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.UIUtils

class BroodMareDetailsFragment : BaseFragment() {
    /**
     * Filled only from the "param1" argument or from edit and reproductive-state results; loading,
     * deleting and cycle navigation dereference it and its id with !!, so both must be non-null
     * before the view is created.
     */
    private var broodmare: Broodmare? = null
    private val broodmareViewModel by viewModels<AddBroodmareViewModel>()

    /**
     * Open pregnancy cycle from the latest pregnancy list, or null; while it is set, the cycle
     * button leads to the pregnancy screen.
     */
    private var openPgCycle: PregnancyCycle? = null
    /**
     * First estrous cycle with status "open" from the latest estrous list, or null.
     */
    private var openEcCycle: EstrousCycle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            broodmare = it.getParcelable<Broodmare>("param1")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_brood_mare_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Click handlers and static fields come first; the observers are attached before the first
        // request so that the loading chain below is in place when results arrive.
        initViewActions()
        initData()
        initBroodmareObservers()
        loadEstrousCycle()
    }

    private fun loadEstrousCycle() {
        // Starts the chain: estrous loading reports false, and the observer below then requests
        // pregnancy cycles for the same id.
        estrousCycleViewModel.getEstrousCycle(broodmare!!.id!!)
    }

    private fun initBroodmareObservers() {
        broodmareViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            toggleProgressVisibility(it)
        }
        broodmareViewModel.errorMessage.observe(viewLifecycleOwner) {
            showMessageToast(it)
        }
        // Any success message from this view model shows a toast and closes the host with
        // RESULT_OK; in this fragment the only request sent to it is the delete.
        broodmareViewModel.successMessageLiveData.observe(viewLifecycleOwner) {
            showMessageToast(it)
            finishActivity()
        }

        // The last pregnancy cycle with status "0" is treated as the open one
        pregnancyCycleVM.pregnancyCycleList.observe(viewLifecycleOwner) {
            // Reset first so that a cycle from an earlier list does not survive a reload; for
            // statuses ["0", "1", "0"] the third cycle ends up selected.
            openPgCycle = null
            for (cycle in it) {
                if (cycle.status == "0") {
                    openPgCycle = cycle
                }
            }
            // Set by the first pregnancy list delivery and never set back to false here; until
            // then the cycle button only shows a loading toast.
            pregnancyCycleLoaded = true
            val button = requireView().findViewById<Button>(R.id.btn_estral_cycle)
            button.text =
                if (openPgCycle != null) {
                    getString(R.string.pregnancy_control)
                } else {
                    getString(R.string.estral_cycle)
                }
        }

        pregnancyCycleVM.loadingVisibility.observe(viewLifecycleOwner) {
            toggleProgressVisibility(it)
        }

        // Once estrous cycles finish loading, pregnancy cycles are loaded next
        estrousCycleViewModel.loadingVisibility.observe(viewLifecycleOwner) {
            // Only the true state is forwarded to the progress overlay; on false, the pregnancy
            // request starts, and its own loading observer later hides the overlay.
            if (it) {
                toggleProgressVisibility(it)
            } else {
                pregnancyCycleVM.getPregnancyCycleByBroodmare(broodmareId = broodmare!!.id!!)
            }
        }

        estrousCycleViewModel.errorLiveData.observe(viewLifecycleOwner) {
            showMessageToast(it)
        }

        // A newly created cycle reloads the list and opens NewEstrousActivity with the created
        // value in editable mode.
        estrousCycleViewModel.cycleCreateLiveData.observe(viewLifecycleOwner) {
            loadEstrousCycle()
            val intent = Intent(activity, NewEstrousActivity::class.java)
            intent.putExtra("broodmare_id", broodmare!!.id)
            intent.putExtra("estrous_cycle", it)
            intent.putExtra("can_read_only", false)
            estrousCycleForResult.launch(intent)
        }
        estrousCycleViewModel.estrousCycleListLive.observe(viewLifecycleOwner) {
            // Unlike the pregnancy scan, the first match wins: for statuses ["close", "open",
            // "open"] the second cycle is kept; an empty list leaves it null.
            openEcCycle = null
            if (it.isNotEmpty()) {
                for (cycle in it) {
                    if (cycle.status == "open") {
                        openEcCycle = cycle
                        break
                    }
                }
            }
        }
    }

    private fun finishActivity() {
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * One overlay serves all three view models, so whichever reports last decides whether the
     * content and the edit button are usable.
     */
    private fun toggleProgressVisibility(visible: Boolean) {
        if (visible) {
            requireView().findViewById<ImageView>(R.id.btn_edit_mare).isEnabled = false
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE

        } else {
            requireView().findViewById<ImageView>(R.id.btn_edit_mare).isEnabled = true
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.VISIBLE
            UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))

        }
    }

    /**
     * Runs at view creation and again after a successful edit; each null field is shown as an
     * empty string, and a null photo leaves the placeholder.
     */
    private fun initData() {
        requireView().findViewById<TextView>(R.id.txtTitle).text = broodmare?.name ?: ""
        requireView().findViewById<TextView>(R.id.tv_horse_name).text = broodmare?.name ?: ""

        requireView().findViewById<TextView>(R.id.tv_birth).text = broodmare?.birth_year ?: ""
        requireView().findViewById<TextView>(R.id.tv_race).text = broodmare?.race ?: ""
        requireView().findViewById<TextView>(R.id.tv_cloak).text = broodmare?.mantle ?: ""
        requireView().findViewById<TextView>(R.id.tv_document_no).text = broodmare?.document ?: ""
        requireView().findViewById<TextView>(R.id.tv_body_condition_score).text =
            broodmare?.body_condition_score ?: ""
        requireView().findViewById<TextView>(R.id.tv_number_of_pregnancies).text =
            broodmare?.pregnancies ?: ""

        //load image
        Glide.with(MyApplication.context)
            .load(broodmare?.photo)
            .placeholder(R.mipmap.ic_add_broodmare_placeholder)
            .into(requireView().findViewById(R.id.iv_broodmare_details))
    }

    private fun initViewActions() {
        requireView().findViewById<ImageView>(R.id.btn_edit_mare).setOnClickListener {
            gotoEditBroodMare()
        }

        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            requireActivity().finish()
        }

        requireView().findViewById<Button>(R.id.btn_breeder).setOnClickListener {
            // A breeder value that is null, empty or "0" all count as no breeder assigned.
            if (broodmare?.breeder.isNullOrEmpty() || broodmare?.breeder == "0") {
                showMessageToast(getString(R.string.select_breeder))
                return@setOnClickListener
            }
            gotoBreederDetails()
        }
        requireView().findViewById<Button>(R.id.btn_reproductive_stage).setOnClickListener {
            // The returned broodmare is stored by reproductiveStateForResult, but the visible
            // fields are not redrawn there.
            val intent = Intent(activity, MareReproductiveStateActivity::class.java)
            intent.putExtra("broodmare", broodmare!!)
            reproductiveStateForResult.launch(intent)
        }

        requireView().findViewById<Button>(R.id.btn_closed_cycle).setOnClickListener {
            gotoClosedCycleActivity()
        }

        requireView().findViewById<Button>(R.id.btn_estral_cycle).setOnClickListener {
            // Priority: an open pregnancy opens the pregnancy screen; otherwise an open estrous
            // cycle opens the estrous screen; otherwise the user is asked whether to create one.
            if (!pregnancyCycleLoaded) {
                showMessageToast(getString(R.string.data_loading))
                return@setOnClickListener
            }
            if (openPgCycle != null) {
                gotoEstrousCycle()
            } else if (openEcCycle != null) {
                gotoEstrousCycle()
            } else {
                showAddEstrousDialog()
            }
        }
        requireView().findViewById<Button>(R.id.btn_delete_mare).setOnClickListener {
            showDeleteDialog()
        }
    }

    private fun gotoClosedCycleActivity() {
        val intent = Intent(activity, MareClosedCycleActivity::class.java)
        intent.putParcelableArrayListExtra("estrous_cycle", getClosedCycles())
        intent.putExtra("broodmare", broodmare)
        startActivity(intent)
    }

    /**
     * Collects cycles with status "close" from the latest estrous list; if no list has arrived
     * yet, the result is an empty list.
     */
    private fun getClosedCycles(): ArrayList<EstrousCycle> {
        val cycles: java.util.ArrayList<EstrousCycle> = ArrayList()
        for (cycle in estrousCycleViewModel.estrousCycleListLive.value ?: ArrayList()) {
            if (cycle.status == "close")
                cycles.add(cycle)
        }
        return cycles
    }

    private fun gotoBreederDetails() {
        val intent = Intent(activity, BreederDetailsActivity::class.java)
        intent.putExtra("breeder_id", broodmare?.breeder)
        intent.putExtra("view_only", true)
        startActivity(intent)
    }

    private fun showDeleteDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.attention)
            .setMessage(R.string.delete_broodmare_message)
            .setPositiveButton(
                android.R.string.yes
            ) { _, _ ->
                attemptDeleteBroodmare()
            }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()

    }

    private fun attemptDeleteBroodmare() {
        // The outcome comes back through broodmareViewModel: progress, error toast, or success,
        // which closes the activity.
        val post = DeletePost(broodmare!!.id!!)
        broodmareViewModel.deleteBroodmare(post)
    }

    /**
     * On RESULT_OK, the broodmare is replaced by the returned "broodmare" extra (null if that
     * extra is missing), the host is marked RESULT_OK so its caller can refresh, and the fields
     * are redrawn.
     */
    private val editBroodmareLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result?.resultCode == Activity.RESULT_OK) {
                val data = result.data
                broodmare = data?.getParcelableExtra("broodmare")
                activity?.setResult(Activity.RESULT_OK)
                initData()
            }
        }

    private fun gotoEditBroodMare() {
        val intent = Intent(activity, AddBroodMareActivity::class.java)
        intent.putExtra("broodmare", broodmare)
        editBroodmareLauncher.launch(intent)
    }

    private val pregnancyCycleVM by viewModels<PregnancyCycleViewModel>()
    private val estrousCycleViewModel by viewModels<EstrousCycleViewModel>()
    /**
     * Read only by the cycle button, as a guard against acting before the pregnancy list is known.
     */
    private var pregnancyCycleLoaded: Boolean = false

    private fun showAddEstrousDialog() {
        // Confirming calls openEstrousCycle, whose created cycle arrives through the
        // cycleCreateLiveData observer.
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.new_estral_message)
            .setPositiveButton(R.string.yes) { _, _ ->
                openEstrousCycle()
            }.setNegativeButton(R.string.no) { _, _ ->
            }.show()
    }

    private fun openEstrousCycle() {
        // Uses the non-null broodmare id; the new cycle is handled by the cycleCreateLiveData
        // observer.
        estrousCycleViewModel.openEstrousCycle(broodmare!!.id!!)
    }

    private fun gotoEstrousCycle() {
        // The "estrous_cycle" extra carries different things: here the open estrous cycle object
        // (possibly null), in the else branch only its id, and after creation the created value.
        if (openPgCycle != null) {
            val intent = Intent(activity, PregnancyCycleActivity::class.java)
            intent.putExtra("pregnancy_cycle", openPgCycle)
            intent.putExtra("estrous_cycle", openEcCycle)
            pregnancyCycleForResult.launch(intent)
        } else {
            // Reached only when openEcCycle is non-null, which the cycle button checks before
            // calling.
            val intent = Intent(activity, NewEstrousActivity::class.java)
            intent.putExtra("broodmare_id", broodmare!!.id)
            intent.putExtra("estrous_cycle", openEcCycle!!.id)
            estrousCycleForResult.launch(intent)
        }
    }

    private val pregnancyCycleForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Both lists are reloaded; the estrous reload also triggers another pregnancy
                // request through the loading observer.
                loadEstrousCycle()
                pregnancyCycleVM.getPregnancyCycleByBroodmare(broodmareId = broodmare!!.id!!)

                val data = result.data
                // The pregnancy screen can ask, through a boolean extra, for the user to be
                // offered a new estrous cycle right away.
                if (data != null && data.getBooleanExtra("promo_estrous_cycle", false)) {
                    showAddEstrousDialog()
                }
            }
        }

    private val reproductiveStateForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                if (data != null) {
                    // A missing or null broodmare leaves both the stored broodmare and the host
                    // result unchanged.
                    val returnedBroodmare = data.getParcelableExtra<Broodmare>("broodmare")
                    if (returnedBroodmare != null) {
                        broodmare = returnedBroodmare
                        activity?.setResult(Activity.RESULT_OK)
                    }
                }
            }
    }

    private val estrousCycleForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // Reloading estrous cycles also refreshes pregnancy cycles and the button label
                // through the observer chain.
                loadEstrousCycle()
            }
        }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param broodmare The broodmare to show.
         * @return A new instance of fragment BroodMareDetailsFragment.
         */
        @JvmStatic
        fun newInstance(broodmare: Broodmare) =
            BroodMareDetailsFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one read in onCreate, or the broodmare stays null.
                    putParcelable("param1", broodmare)
                }
            }
    }
}
