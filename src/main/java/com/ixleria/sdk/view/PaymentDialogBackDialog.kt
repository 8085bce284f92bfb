/*
 * Gives PaymentDialogFragment a dialog whose back key first steps back out of the screen shown
 * inside the payment form and only then closes the dialog.
 */
package com.ixleria.sdk.view

import android.app.Dialog
import android.view.View
import androidx.fragment.app.FragmentActivity

/**
 * Dialog that propagate android back event to listener
 *
 * @param owner  : PaymentDialogFragment
 * @param context  : context that need to be passed to Dialog
 * @param themeId : theme Id
 *
 * @see [android.app.Dialog]
 */
internal class PaymentDialogBackDialog(
    private val owner: PaymentDialogFragment, context: FragmentActivity?, themeId: Int
) : Dialog(context!!, themeId) {
    /*Override onBackPressed method*/
    override fun onBackPressed() {
        // Checks run in order: a running redirect in the visible web view cancels the DCC choice,
        // a shown receipt is closed with the web renderer's response, and a shown NFC layout is
        // hidden. Each check first tests _binding for null, and the default back handling runs
        // only when none applies.
        if (owner._binding != null && owner.binding.webViewLayout.visibility == View.VISIBLE && owner.isRedirectRunning()) owner.paymentFormGeneratorListener?.onDccChoiceCancel() else if (owner._binding != null && owner.binding.webViewLayout.visibility == View.VISIBLE && owner.isReceiptDisplayed()) owner.paymentFormGeneratorListener?.onReceiptClosed(
            owner.binding.webRenderer.response
        ) else if (owner._binding != null && owner.isNfcLayoutDisplayed()) {
            owner.binding.nfcLayout.nfcLinearLayout.visibility = View.GONE
        } else {
            super.onBackPressed()
        }
    }
}
