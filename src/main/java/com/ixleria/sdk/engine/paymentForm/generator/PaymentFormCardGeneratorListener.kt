/*
 * Adds two form auto-fill operations to WebViewCallback: one fills the form from a test card and
 * one from raw card data.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import com.ixleria.sdk.model.testCard.TestCard
import java.util.Date

interface PaymentFormCardGeneratorListener : WebViewCallback {
    /**
     * Automatically fill payment form fields with provided test card data.
     *
     * @param testCard The test card data containing information such as pan, brands, expiryDate, and security code.
     */
    fun autoFillPaymentForm(testCard: TestCard)

    /**
     * Expiry and holder name are optional; null leaves those fields unfilled.
     */
    fun autoFillBasicCardData(panNumber: String, expirationDate: Date?, cardHolderName: String?)
}
