/*
 * Receives the yes and no answers from the quit-payment dialog.
 */
package com.ixleria.sdk.engine

interface QuitPaymentDialogFragmentListener {
    fun onYesClickListener()
    fun onNoClickListener()

}
