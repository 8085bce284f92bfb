/*
 * Callbacks a payment form generator answers: device information, payment execution and
 * cancellation, dialog and fragment lifecycle, and saving or restoring state in a Bundle.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle
import org.json.JSONObject

interface PaymentFormGeneratorListener : WebViewCallback {
    fun onDeviceInformation(deviceInformation: JSONObject)
    fun onExecutePayment()
    fun onDialogShowed()
    fun onDialogDismissed()
    fun onPaymentCancelSelected()
    fun afterCardDataFilled()
    fun onFragmentPaused()
    fun onFragmentResumed()
    fun saveState(outState: Bundle)
    fun restoreState(savedState: Bundle)
}
