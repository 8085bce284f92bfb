/*
 * Callback contract through which the payment engine reports state changes, dismissal and outcomes
 * such as finish, cancel and error. It also passes on the chosen token, category or Google Pay
 * data, and a re-created selector fragment.
 */
package com.ixleria.sdk.engine

import com.google.android.gms.wallet.PaymentData
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.view.PaymentSelectorFragment

internal interface EngineHandlerListener {

    fun setCurrentState(state: EngineHandler.CurrentState)
    fun onDismissFragment()

    fun onPaymentFinish()
    fun onGooglePaySelected(paymentData: PaymentData, agreementUUid: String)
    fun onPaymentCanceled()
    fun onTokenSelected(token: Token)
    fun onCategorySelected(category: Category)
    fun onPaymentError(lyraException: LyraException)

    fun onPaymentSelectorFragmentRecreated(paymentSelectorFragment: PaymentSelectorFragment)

}
