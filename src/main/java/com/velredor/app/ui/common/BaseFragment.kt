/*
 * Shared helpers for fragments: toggling a progress overlay against a content view, setting a
 * title, hiding the soft keyboard, showing toasts and alerts, adding or replacing fragments with
 * slide animations, and opening the dialer or an email app. The progress and title helpers look up
 * rl_progress and txtTitle in the fragment's own view. The subclass layout therefore needs those
 * ids, and the calls must come after the view exists, because requireView throws before then.
 */
package com.velredor.app.ui.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.velredor.app.R
import com.velredor.app.util.NetworkUtils
import com.velredor.app.util.UIUtils

open class BaseFragment : Fragment() {
    /**
     * With a main view, showing progress hides that view entirely and reveals rl_progress; hiding
     * progress restores the main view and hands the overlay to UIUtils.hideView.
     */
    fun showProgress(show: Boolean, mainView: View) {
        if (show) {
            mainView.visibility = View.GONE
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
        } else {
            mainView.visibility = View.VISIBLE
            val layout = requireView().findViewById<RelativeLayout>(R.id.rl_progress)
            UIUtils.hideView(layout)
        }
    }

    fun showProgress(show: Boolean) {
        if (show) {
            requireView().findViewById<RelativeLayout>(R.id.rl_progress).visibility = View.VISIBLE
        } else {
            val layout = requireView().findViewById<RelativeLayout>(R.id.rl_progress)
            UIUtils.hideView(layout)
        }
    }

    fun setTitle(title: String) {
        requireView().findViewById<TextView>(R.id.txtTitle).text = title
    }

    /**
     * Hides the keyboard through the window token of the view that has focus; when nothing is
     * focused it does nothing.
     */
    fun hideKeyboard() {
        val view = requireActivity().currentFocus
        if (view != null) {
            val inputManager =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }

    }


     fun showMessageToast(message: String) {
        Toast.makeText(
            activity,
            message, Toast.LENGTH_LONG
        ).show()
    }
    fun showNoInternetAlert(onOk: (() -> Unit)? = null) {
        NetworkUtils.showNoInternetAlert(requireContext(), onOk)
    }

    fun showProgress(mainView : View, progressView : View, progress : Boolean) {
        if (progress) {
            mainView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
        } else {
            mainView.visibility = View.VISIBLE
            UIUtils.hideView(progressView)
        }
    }


    /**
     * Adds on top of the container and records the transaction under the tag, so Back pops it and
     * plays the last two animations.
     */
    fun doFragmentTransaction(
            nextFrag: Fragment,
            containerViewId: Int,
            tag: String
    ) {
        requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                )
                .add(containerViewId, nextFrag, tag)
                .addToBackStack(tag)
                .commit()
    }
    /**
     * Replaces the container's content without touching the back stack, so Back cannot undo this
     * step.
     */
    fun doReplaceFragmentTransaction(
            nextFrag: Fragment,
            containerViewId: Int,
            tag: String
    ) {
        requireActivity().supportFragmentManager.beginTransaction()
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.exit_to_left,
                        android.R.anim.slide_in_left,
                        android.R.anim.slide_out_right
                )
                .replace(containerViewId, nextFrag, tag)
                .commit()
    }
    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still has to place the
     * call.
     */
    fun openPhoneIntent(phoneNumber: String) {
        val intent = Intent(Intent.ACTION_DIAL)
        intent.data = Uri.parse("tel:$phoneNumber")
        startActivity(intent)

    }
    fun openEmailClient(email: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:") // only email apps should handle this
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Hello There")
        // If no app resolves the mailto intent, or there is no activity, the let yields null and
        // the error toast is shown instead of starting an intent nothing can handle.
        if (activity?.let { intent.resolveActivity(it.packageManager) } != null) {
            startActivity(intent)
        } else {
            showMessageToast(getString(R.string.email_client_error))
        }
    }

}
