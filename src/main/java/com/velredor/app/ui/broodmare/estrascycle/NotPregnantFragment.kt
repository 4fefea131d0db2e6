package com.velredor.app.ui.broodmare.estrascycle

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.fragment.app.viewModels
import com.velredor.app.R
import com.velredor.app.ui.common.BaseFragment

/**
 * Shown once a "not pregnant" diagnosis has closed the cycle. It offers a new estrous cycle for
 * the broodmare, which then opens in place of this screen's activity.
 */
class NotPregnantFragment : BaseFragment() {
    private var broodmareId: String? = null
    private val estrousCycleViewModel: EstrousCycleViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        broodmareId = arguments?.getString(ARG_PARAM1)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_not_pregnant, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(getString(R.string.pregnancy_diagnosis))
        // The cycle has been closed, so the mare's details must reload when this activity ends.
        requireActivity().setResult(Activity.RESULT_OK)
        view.findViewById<ImageView>(R.id.iv_back).setOnClickListener { requireActivity().finish() }
        view.findViewById<Button>(R.id.btn_start_new_estrous_cycle).setOnClickListener {
            broodmareId?.let { estrousCycleViewModel.openEstrousCycle(it) }
        }
        estrousCycleViewModel.errorLiveData.observe(viewLifecycleOwner) { showMessageToast(it) }
        // This activity's shared ViewModels still hold the closed cycle (its stallion, visits and
        // therapy), so the new cycle opens in a fresh NewEstrousActivity that takes this one's place.
        estrousCycleViewModel.cycleCreateLiveData.observe(viewLifecycleOwner) { cycleId ->
            val intent = Intent(requireContext(), NewEstrousActivity::class.java)
            intent.putExtra("estrous_cycle", cycleId)
            intent.putExtra("can_read_only", false)
            startActivity(intent)
            requireActivity().finish()
        }
    }

    companion object {
        private const val ARG_PARAM1 = "param1"

        @JvmStatic
        fun newInstance(broodmareId: String) =
            NotPregnantFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, broodmareId)
                }
            }
    }
}
