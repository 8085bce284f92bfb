package com.ixleria.sdk.view

import com.google.android.gms.wallet.PaymentData
import com.ixleria.sdk.exception.LyraException

/**
 * Interface definition for a callback to be invoked when an event is
 * under google pay fragment scope
 */
internal interface GooglePayListener: FragmentGooglePayListener {
    /* called when the Google Pay button has been selected
    * @param paymentData: google pay payment data
    * @param agreementUUid: agreement identifier */
    fun onGooglePaySelected(paymentData: PaymentData, agreementUUid: String)
    /*
    * called when an error has occurred
    * @param lyraException: exception describing the error
    */
    fun onPaymentError(lyraException: LyraException)
}
