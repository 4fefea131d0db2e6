/*
 * Lets the user pick one semen type from a radio group and stores it in the activity's
 * StallionViewModel. Each button id maps to a resource name. When the view is built, the button
 * whose name equals the view model's current value is checked. The save button writes the checked
 * button's name through setSemenType and then pops back. The back arrow pops without writing, so
 * the previous choice stays.
 */
package com.velredor.app.ui.stallion.addstallion

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.ui.common.BaseFragment
import com.velredor.app.ui.stallion.StallionViewModel

/**
 * Picks the semen type. The choice is read from and written to the activity's StallionViewModel
 * as the key of its string resource, e.g. "semen_type_frozen".
 */
class SelectTypeOfSeedFragment : BaseFragment() {
    /**
     * Owned by the activity rather than this fragment, so the form fragment reads the same
     * instance after this one is popped.
     */
    private val viewModel: StallionViewModel by viewModels({ requireActivity() })

    /**
     * A stored value equal to none of these names leaves every button unchecked.
     */
    private val semenTypes = linkedMapOf(
        R.id.rb_semen_natural to "semen_type_natural",
        R.id.rb_semen_refrigerated to "semen_type_refrigered",
        R.id.rb_semen_frozen to "semen_type_frozen",
        R.id.rb_semen_frozen_refrigerated to "semen_type_refrigered_frozen"
    )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_type_of_seed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.txtTitle).setText(R.string.type_of_semen)
        val radioGroup = view.findViewById<RadioGroup>(R.id.rg_semen_type)
        semenTypes.entries.firstOrNull { it.value == viewModel.semenTypeLiveData.value }?.let {
            radioGroup.check(it.key)
        }
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        view.findViewById<Button>(R.id.btn_save_semen_type).setOnClickListener {
            // Nothing checked keeps the previous choice.
            semenTypes[radioGroup.checkedRadioButtonId]?.let { viewModel.setSemenType(it) }
            // Pops back whether or not a type was stored.
            parentFragmentManager.popBackStack()
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance(param1: String) =
            SelectTypeOfSeedFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                }
            }
    }
}
