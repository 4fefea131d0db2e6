/*
 * Shows the details of one breeder picked from a list and lets the user confirm it for the
 * broodmare form. The breeder arrives as a Parcelable argument, read in onCreate. It fills the
 * name, address, telephone and email fields. Confirming hands it to the activity-scoped
 * AddBroodmareViewModel and closes both this screen and the list. Back only returns to the list.
 */
package com.velredor.app.ui.addmare

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.data.model.Breeder
import com.velredor.app.ui.common.BaseFragment

/**
 * Shows the breeder picked from the list; confirming sets it on the form's AddBroodmareViewModel
 * and returns to the form, closing the list too.
 */
class SelectBreederFragment : BaseFragment() {
    private var breeder: Breeder? = null
    /**
     * Scoped to the activity by passing requireActivity() as the owner. The form fragment
     * therefore gets the same instance and sees the chosen breeder; a plain viewModels() would
     * give this fragment a private copy.
     */
    private val addBroodmareViewModel: AddBroodmareViewModel by viewModels({ requireActivity() })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This stays null when the argument is missing. Every use below then falls back to empty
        // text, and confirming skips setBreeder.
        breeder = arguments?.getParcelable(ARG_BREEDER)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_select_breeder, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(breeder?.name ?: "")
        view.findViewById<TextView>(R.id.tv_name).text = breeder?.name ?: ""
        // listOfNotNull drops missing parts before joining them. For example, address "A", a null
        // postal code and city "B" give "A B", with no "null" text and no double space.
        view.findViewById<TextView>(R.id.tv_address).text =
            listOfNotNull(breeder?.address, breeder?.postal_code, breeder?.city).joinToString(" ")
        view.findViewById<TextView>(R.id.tv_telephone).text = breeder?.phone ?: ""
        view.findViewById<TextView>(R.id.tv_email).text = breeder?.email ?: ""
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            // Pops only this screen, so the breeder list shows again and the user can pick
            // another.
            parentFragmentManager.popBackStack()
        }
        view.findViewById<Button>(R.id.btn_insert_breeder).setOnClickListener {
            breeder?.let { addBroodmareViewModel.setBreeder(it) }
            // The list was added under this name by the form; popping it inclusively closes this
            // screen as well.
            parentFragmentManager.popBackStack("param1_breeder_selection", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    companion object {
        private const val ARG_BREEDER = "breeder"

        @JvmStatic
        fun newInstance(breeder: Breeder?) =
            SelectBreederFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_BREEDER, breeder)
                }
            }
    }
}
