/*
 * Shows a broodmare's name and readable reproductive status, and opens an edit fragment in the
 * same holder. The mare comes from the fragment arguments in onCreate, so it is set before
 * onViewCreated uses it. On view creation the stored status is pushed into the activity-scoped
 * view model. The status observer writes each value back into the mare and redraws it. After the
 * edit button is tapped, the next status value also saves the mare and sets the activity result.
 */
package com.velredor.app.ui.broodmare.reproductive

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.Broodmare
import com.velredor.app.ui.addmare.AddBroodmareViewModel
import com.velredor.app.ui.addmare.AddReproductiveStateFragment
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.util.Utils

class ViewReproductiveStateFragment : BaseFragment() {
    /**
     * Scoped to the host activity, so the instance outlives this fragment's view when the holder
     * content is replaced.
     */
    private val viewModel: AddBroodmareViewModel by viewModels({ requireActivity() })
    /**
     * Set by the edit button and cleared on the next status emission, so each tap saves and sets
     * the result at most once.
     */
    private var shouldUpdate = false
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_view_reproductive_state, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initOnClick()
        initView()

        // Seeds the model so the observer's first delivery matches the stored status; null, blank
        // or "maiden" becomes "reprod_state_maiden". With the flag unset, that delivery only
        // redraws.
        viewModel.setReproductiveState(
            normalizeReproductiveStatus(broodmare.reproductive_status)
        )
        viewModel.reproductiveState.observe(viewLifecycleOwner){ status ->
            broodmare.reproductive_status = normalizeReproductiveStatus(status)
            initView()
            if (shouldUpdate){
                shouldUpdate = false
                viewModel.updateBroodmare(broodmare)
                val intent = Intent().apply {
                    putExtra("broodmare", broodmare)
                }
                // The result uses the same "broodmare" key the activity reads its input from.
                activity?.setResult(Activity.RESULT_OK,intent)
            }
        }

        viewModel.loadingVisibility.observe(viewLifecycleOwner){
            showProgress(it)
        }
    }

    /**
     * Assigned in onCreate only when arguments exist; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var broodmare: Broodmare

    private fun initView() {

        val titleView = view!!.findViewById<TextView>(R.id.tv_broodmare_name)
        titleView.text = broodmare.name
        val statusTv = view!!.findViewById<TextView>(R.id.tv_reproductive_state)
        statusTv.text = formatReproductiveStatus(broodmare.reproductive_status)
    }

    /**
     * Other values are only trimmed, for example " open " becomes "open", so stored and displayed
     * keys compare consistently.
     */
    private fun normalizeReproductiveStatus(status: String?): String {
        val raw = status?.trim().orEmpty()
        if (raw.isEmpty() || raw == "maiden") {
            return "reprod_state_maiden"
        }
        return raw
    }

    private fun formatReproductiveStatus(status: String?): String {
        val normalized = normalizeReproductiveStatus(status)

        // A status holding "-" shows only the part before the first dash, so "key-extra" shows the
        // string for "key", unless it is a birth date. Keys with no string resource are shown as
        // they are.
        return if (normalized.contains("-") && !normalized.contains("child_birth_date")) {
            val statusKey = normalized.split("-")[0].trim()
            Utils.getStringResourceByName(statusKey) ?: statusKey
        } else if (normalized.contains("child_birth_date")) {
            // Status key followed by the birth date, separated by a space
            val parts = normalized.split(" ")
            val date = parts.getOrNull(1)?.trim() ?: ""
            val base = Utils.getStringResourceByName(parts[0].trim()) ?: parts[0].trim()
            "$base $date".trim()
        } else {
            Utils.getStringResourceByName(normalized) ?: normalized
        }
    }

    private fun initOnClick() {
        val backIcon = view!!.findViewById<ImageView>(R.id.iv_back)
        backIcon.setOnClickListener {
            activity?.finish()
        }

        val editBtn =
            view!!.findViewById<AppCompatButton>(R.id.btn_edit_reproductive_state)
        editBtn.setOnClickListener {
            // Flag is set before navigating so the status emitted afterwards is treated as an edit
            // to persist.
            shouldUpdate = true
            doFragmentTransaction(
                AddReproductiveStateFragment.newInstance(""),
                R.id.fl_reproductive_sate_holder,
                "repro_state"
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The "param1" key must match newInstance; a missing value fails here through the
            // non-null assertion.
            broodmare = it.getParcelable("param1")!!
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(broodmare: Broodmare) =
            ViewReproductiveStateFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param1", broodmare)
                }
            }
    }
}
