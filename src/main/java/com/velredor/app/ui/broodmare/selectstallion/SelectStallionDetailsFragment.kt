/*
 * Shows one stallion's details and lets the user view its doses, choose it for the estrous cycle,
 * or contact its agent. newInstance packs the stallion into the arguments, onCreate unpacks it,
 * and onViewCreated wires the buttons, fills the views and starts observing loading and error
 * state. Both view models come from the activity's store, so they outlive this fragment and hold
 * the state the "select" button writes into.
 */
package com.velredor.app.ui.broodmare.selectstallion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.bumptech.glide.Glide
import com.velredor.app.MyApplication
import com.velredor.app.R
import com.velredor.app.data.model.Stallion
import com.velredor.app.ui.broodmare.estrascycle.EstrousCycleViewModel
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.stallion.FRAGMENT_DOSES
import com.velredor.app.ui.stallion.StallionDosesFragment
import com.velredor.app.ui.stallion.StallionViewModel
import com.velredor.app.util.UIUtils
import com.velredor.app.util.Utils

class SelectStallionDetailsFragment : BaseFragment() {
    /**
     * Null until onCreate reads the arguments, and stays null if none were given, in which case
     * every text field shows an empty string.
     */
    private var stallion: Stallion? = null
    /**
     * The ownerProducer lambda scopes the view model to the hosting activity instead of this
     * fragment.
     */
    val viewModel: StallionViewModel by viewModels({requireActivity()})
    val esCycleViewModel:EstrousCycleViewModel by viewModels({requireActivity()})

    companion object{

        @JvmStatic
        fun newInstance(stallion: Stallion): SelectStallionDetailsFragment {
            val selectStallionDetailsFragment = SelectStallionDetailsFragment()
            val bundle = Bundle()
            // The key holds the whole Parcelable stallion despite its name, and must match the key
            // read in onCreate.
            bundle.putParcelable("stallion_id", stallion)
            selectStallionDetailsFragment.arguments = bundle
            return selectStallionDetailsFragment
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            stallion = it.getParcelable("stallion_id")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_select_stallion_details, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initActions()
        initDetails()

        // Observers are bound to viewLifecycleOwner, so they stop delivering once the view is
        // destroyed even if the fragment itself survives.
        initObservers()

    }
    private fun initObservers(){
        viewModel.loadingVisibility.observe(viewLifecycleOwner) { visible ->
            tweakProgressVisibility(visible)
        }

        viewModel.errorMessage.observe(viewLifecycleOwner){message->
            showMessageToast(message)
        }
    }


    /**
     * While loading, the scrolling content is hidden and the progress overlay shown; when loading
     * ends, the two swap back.
     */
    private fun tweakProgressVisibility(shouldShow: Boolean) {
        if (shouldShow) {
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility =
                View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility =
                View.VISIBLE
        } else {
            requireView().findViewById<ScrollView>(R.id.sv_main).visibility =
                View.VISIBLE
            UIUtils.hideView(requireView().findViewById<RelativeLayout>(R.id.rl_progress))
        }

    }
    private fun initDetails() {
        requireView().findViewById<TextView>(R.id.txtTitle).text = stallion?.name ?: ""
        requireView().findViewById<TextView>(R.id.tv_stallion_name).text = stallion?.name ?: ""
        requireView().findViewById<TextView>(R.id.tv_year_of_birth).text =
            stallion?.birth_year ?: ""
        requireView().findViewById<TextView>(R.id.tv_race).text = stallion?.race ?: ""
        requireView().findViewById<TextView>(R.id.tv_document_no).text =
            stallion?.document ?: ""
        requireView().findViewById<TextView>(R.id.tv_mantle).text = stallion?.mantle ?: ""
        val semenType = stallion?.semen_type
        // Show the localized semen type when a string resource exists for it, otherwise the raw value
        if (semenType != null && Utils.getStringResourceByName(semenType)!= null) {
            semenType.let {
                requireView().findViewById<TextView>(R.id.tv_semen_type).text =
                    Utils.getStringResourceByName(
                        it
                    )
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_semen_type).text =
                stallion?.semen_type ?: ""
        }
        requireView().findViewById<TextView>(R.id.tv_agent_name).text =
            stallion?.agent_name ?: ""
        // Glide loads with the application context, showing the placeholder until the image
        // arrives; with no photo the image view keeps its layout default.
        stallion?.photo?.let {
            Glide.with(MyApplication.context)
                .load(it)
                .placeholder(R.mipmap.ic_add_stallion_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.iv_stallion))
        }


    }
    private fun initActions() {
        requireView().findViewById<Button>(R.id.btn_see_doses).setOnClickListener {
            gotoDosesFragment()
        }
        requireView().findViewById<Button>(R.id.btn_select_stallion).setOnClickListener {
            // Reads the entry count once, then requests one pop per entry, clearing the activity's
            // whole back stack; for example, three entries give three pops and return to the root
            // screen.
            val fragmentManager = requireActivity().supportFragmentManager
            val backStackEntryCount = fragmentManager.backStackEntryCount
            for (i in 0 until backStackEntryCount) {
                fragmentManager.popBackStack()
            }
        // The chosen stallion goes into the shared EstrousCycleViewModel, where the screens left
        // after the pops can read it.
        stallion?.let {
            esCycleViewModel.setStallion(it)
        }
        }
        requireView().findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Goes back just one step, unlike the select button, which empties the whole stack.
            parentFragmentManager.popBackStack()
        }
        requireView().findViewById<ImageView>(R.id.iv_email).setOnClickListener {
            val agentEmail = stallion?.agent_email
            // A null or empty address is ignored, so the tap does nothing.
            if (!agentEmail.isNullOrEmpty()) {
                openEmailClient(agentEmail)
            }
        }
        requireView().findViewById<ImageView>(R.id.iv_call).setOnClickListener {
            val agentPhone = stallion?.agent_phone
            // As with email, the call intent is only started when a phone number is present.
            if (!agentPhone.isNullOrEmpty()) {
                openPhoneIntent(agentPhone)
            }
        }
    }


    private fun gotoDosesFragment(){
        // Requires the stallion argument, since the !! throws when it is absent; the doses screen
        // replaces the content of fl_new_estrous_holder under the FRAGMENT_DOSES tag.
        doFragmentTransaction(
            StallionDosesFragment.newInstance(stallion!!),
            R.id.fl_new_estrous_holder,
            FRAGMENT_DOSES
        )
    }

}
