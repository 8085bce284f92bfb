package com.ixleria.sdk.view

import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGeneratorListener
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardListener
import com.ixleria.sdk.model.testCard.TestCard

/**
 * Listener autofilling the payment form with the selected test card
 *
 * @param owner : the payment dialog holding the payment form listener
 */
internal class TestCardSelectedListener(private val owner: PaymentDialogFragment) :
    TestCardListener {

    /**
     * Override function to autofill payment form according to the test card selected
     *
     * @param testCard : data class implementation of test card response
     */
    override fun testCardSelected(testCard: TestCard) {
        (owner.paymentFormGeneratorListener as PaymentFormCardGeneratorListener).autoFillPaymentForm(testCard)
    }

}
