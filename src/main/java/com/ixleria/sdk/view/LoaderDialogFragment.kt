/*
 * Shows a full-screen loader in a dialog that the user cannot dismiss. newInstance stores the
 * listener in a companion field shared by all instances. onCreateDialog makes the dialog
 * non-cancelable, and onViewCreated sets the window animation and a transparent background around
 * the inflated loader layout. When the system recreates the dialog, the listener is handed the new
 * instance.
 */
package com.ixleria.sdk.view

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.LoaderDialogFragmentListener

/**
 * Dialog fragment displaying a full screen loader
 */
class LoaderDialogFragment : DialogFragment() {

    companion object {
        /**
         * Kept in the companion, so every instance shares it and each newInstance call replaces
         * it; it is null in a process that the system started again to restore the dialog.
         */
        private var listener: LoaderDialogFragmentListener? = null
        internal const val TAG = "LoaderDialogFragment"

        internal fun newInstance(
            loaderDialogFragmentListener: LoaderDialogFragmentListener
        ): LoaderDialogFragment {

            val loaderDialogFragment = LoaderDialogFragment()
            listener = loaderDialogFragmentListener

            return loaderDialogFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Without a listener no payment is left to wait for and nothing would close the loader, so
        // it closes itself.
        if (savedInstanceState != null) listener?.onLoaderDialogFragmentRecreated(this) ?: dismissAllowingStateLoss()

        // Inflate layout
        return inflater.inflate(R.layout.payment_sdk_full_screen_loader, container, false)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val dialog = super.onCreateDialog(savedInstanceState)

        // Together these stop the back key and outside touches from closing the loader, so it
        // stays until code dismisses it.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        return dialog
    }

    /**
     * onCreateDialog has already run by this point, so the dialog exists and its window can be
     * styled.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /* set animation */
        dialog!!.window?.attributes?.windowAnimations = R.style.PaymentSdkLoaderDialogAnimations

        /* set background transparent */
        dialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        super.onViewCreated(view, savedInstanceState)
    }

}
