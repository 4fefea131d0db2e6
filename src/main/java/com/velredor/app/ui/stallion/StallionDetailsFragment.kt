/*
 * The fragment shows one stallion's details from its arguments and offers actions: open the doses
 * screen, email or call the agent, delete, edit and go back. onViewCreated wires the clicks, fills
 * the views, then observes the StallionViewModel scoped to the activity. Any success message from
 * that model toasts and finishes the activity with RESULT_OK, while errors only toast. Edits
 * return through editStallionLauncher, which replaces the held stallion, stores it in the
 * arguments and refills the views. The stallion field is the state every action reads, and most
 * actions dereference it with !!, so they rely on newInstance having supplied one.
 */
package com.velredor.app.ui.stallion

import android.app.Activity.RESULT_OK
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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.stallion.addstallion.AddStallionActivity
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils

/**
 * Despite its value, this key holds the whole Parcelable Stallion, not an id, both in newInstance
 * and after an edit.
 */
private const val ARG_PARAM_STALLION = "stallion_id"
/**
 * Tag passed to doFragmentTransaction when the doses fragment is shown.
 */
const val FRAGMENT_DOSES = "fragment_doses"

/**
 * A [BaseFragment] subclass.
 * Use the [StallionDetailsFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class StallionDetailsFragment : BaseFragment() {

    /**
     * Null until onCreate reads the arguments, and replaced after each successful edit.
     */
    private var stallion: Stallion? = null
    /**
     * Scoped to the hosting activity, so this is the same instance as StallionDetailsActivity's
     * stallionViewModel.
     */
    val viewModel: StallionViewModel by viewModels({ requireActivity() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            stallion = it.getParcelable(ARG_PARAM_STALLION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_stallion_details, container, false)
    }

    /**
     * The three init steps use requireView, which only works once the view exists, so they cannot
     * move to onCreate.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
        initDetails()
        initObservers()
    }

    private fun initObservers() {
        // While loading, the scroll content is hidden and the progress layout is shown in its
        // place.
        viewModel.loadingVisibility.observe(viewLifecycleOwner) { tweakProgressVisibility(it) }

        // Any success message closes the whole screen, so nothing is refreshed in place
        // afterwards.
        viewModel.successMessage.observe(viewLifecycleOwner) {
            showMessageToast(it)
            finishActivity()
        }
        viewModel.errorMessage.observe(viewLifecycleOwner) { showMessageToast(it) }
    }

    /**
     * The result is set before finish so the caller receives RESULT_OK; the back icon also goes
     * through here, so the caller gets OK even when nothing changed.
     */
    private fun finishActivity() {
        requireActivity().setResult(RESULT_OK)
        requireActivity().finish()
    }

    private fun tweakProgressVisibility(visible: Boolean) {
        if (visible) {
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility = View.VISIBLE
            UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))
        }
    }

    private fun initDetails() {
        requireView().findViewById<TextView>(R.id.tv_stallion_name).text =
            stallion?.name ?: ""
        requireView().findViewById<TextView>(R.id.tv_year_of_birth).text =
            stallion?.birth_year ?: ""

        requireView().findViewById<TextView>(R.id.tv_cloak).text = stallion?.race ?: ""

        requireView().findViewById<TextView>(R.id.tv_document_no).text =
            stallion?.document ?: ""

        requireView().findViewById<TextView>(R.id.tv_mantle).text = stallion?.mantle ?: ""

        requireView().findViewById<TextView>(R.id.tv_agent_name).text =
            stallion?.agent_name ?: ""

        // semen_type holds a string resource name; when Utils resolves it, the resolved text is
        // shown; otherwise the raw value is shown and the doses button is hidden.
        if (stallion?.semen_type != null
            && Utils.getStringResourceByName(stallion!!.semen_type!!) != null
        ) {
            requireView().findViewById<TextView>(R.id.tv_semen_type).text = Utils.getStringResourceByName(stallion!!.semen_type!!)
            // Only these two types show the doses button; for example "semen_type_frozen" shows
            // it, while any other resolvable type hides it.
            if (stallion?.semen_type == "semen_type_frozen"
                || stallion?.semen_type == "semen_type_refrigered_frozen"
            ) {
                requireView().findViewById<Button>(R.id.btn_see_doses).visibility = View.VISIBLE
            } else {
                requireView().findViewById<Button>(R.id.btn_see_doses).visibility = View.GONE
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_semen_type).text =
                stallion?.semen_type ?: ""
            requireView().findViewById<Button>(R.id.btn_see_doses).visibility = View.GONE
        }

        // Nothing is loaded without a photo; the placeholder shows while a photo loads.
        if (stallion != null && stallion!!.photo != null) {
            Glide.with(MyApplication.context)
                .load(stallion!!.photo)
                .placeholder(R.mipmap.ic_add_stallion_placeholder)
                .into(requireView().findViewById(R.id.iv_stallion))
        }

        // A null name leaves the title empty.
        requireView().findViewById<TextView>(R.id.txtTitle).text = stallion?.name
    }

    private fun initActions() {
        requireView().findViewById<Button>(R.id.btn_see_doses).setOnClickListener {
            gotoDosesFragment()
        }

        requireView().findViewById<ImageView>(R.id.iv_email).setOnClickListener {
            // A missing or empty email or phone makes the icon do nothing.
            if (!stallion?.agent_email.isNullOrEmpty()) {
                openEmailClient(stallion!!.agent_email!!)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_call).setOnClickListener {
            if (!stallion?.agent_phone.isNullOrEmpty()) {
                openPhoneIntent(stallion!!.agent_phone!!)
            }
        }
        requireView().findViewById<Button>(R.id.btn_delete_stallion).setOnClickListener { showDeleteDialog() }
        requireView().findViewById<ImageView>(R.id.btn_edit_stallion).setOnClickListener { gotoEditStallion() }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finishActivity()
        }
    }

    /**
     * Uses stallion!!; the button that calls this is visible only for the frozen types set in
     * initDetails.
     */
    private fun gotoDosesFragment() {
        doFragmentTransaction(
            StallionDosesFragment.newInstance(stallion!!),
            R.id.fl_stallion_holder,
            FRAGMENT_DOSES
        )
    }

    /**
     * Deletion runs only after the positive button; the negative button has no listener and just
     * dismisses the dialog.
     */
    private fun showDeleteDialog() {
        AlertDialog.Builder(context)
            .setTitle(R.string.attention)
            .setMessage(R.string.delete_stallion_msg)
            .setPositiveButton(android.R.string.yes) { _, _ -> attemptDeleteStallion() }
            .setNegativeButton(android.R.string.no, null)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show()
    }

    /**
     * Needs both the stallion and its id to be non-null; the outcome arrives through the observers
     * in initObservers.
     */
    private fun attemptDeleteStallion() {
        viewModel.deleteStallion(stallion!!.id!!)
    }

    /**
     * Registered in a property initializer, during construction, because registerForActivityResult
     * must be called before the fragment is started; result codes other than RESULT_OK leave the
     * details unchanged.
     */
    val editStallionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            when (it.resultCode) {
                RESULT_OK -> {
                    stallion = it.data?.getParcelableExtra("stallion")
                    // Kept in the arguments too, so a recreated screen shows the edit.
                    arguments?.putParcelable(ARG_PARAM_STALLION, stallion)
                    // Passes OK on to the activity's caller, so it learns of the edit even if the
                    // user later leaves by the system back button.
                    activity?.setResult(RESULT_OK)
                    initDetails()
                }
            }
        }

    private fun gotoEditStallion() {
        val intent = Intent(requireActivity(), AddStallionActivity::class.java)
        // Sent under "stallion", the same key the launcher reads back from the result.
        intent.putExtra("stallion", stallion!!)
        editStallionLauncher.launch(intent)
    }

    companion object {
        /**
         * This is the only place that sets the argument onCreate reads; a fragment built with the
         * bare constructor keeps stallion null.
         */
        @JvmStatic
        fun newInstance(stallion: Stallion): StallionDetailsFragment {
            val fragment = StallionDetailsFragment()
            val args = Bundle()
            // Recreation restores this copy, which an edit received later replaces.
            args.putParcelable(ARG_PARAM_STALLION, stallion)
            fragment.arguments = args
            return fragment
        }
    }
}
