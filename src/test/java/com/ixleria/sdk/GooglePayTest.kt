/*
 * Exercises Google Pay payments: through the payment selector's pay button, directly through
 * ProcessOptions, and along several error paths. Tokens come from a helper that adds a GOOGLEPAY
 * smart form and a brandPriority list to the DNA, with optional extra JSON. PaymentsClient exposes
 * payerCardNumber and resetPayer(), and the reset after each test keeps one test's wallet settings
 * from reaching the next. Outcomes are read from Payer's response and error, alongside checks on
 * the selector, the loader dialog and toasts.
 */
package com.ixleria.sdk

import android.view.View
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.button.PayButton
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import com.ixleria.sdk.model.ProcessOptions
import com.ixleria.sdk.model.enums.LyraPaymentMethods
import com.ixleria.sdk.view.LoaderDialogFragment
import com.ixleria.sdk.view.PaymentSelectorFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class GooglePayTest {
    private val payer = Payer()

    @After
    fun resetWallet() = PaymentsClient.resetPayer()

    /** A form token whose DNA (the minimal card DNA) has a Google Pay smart form; [extra] is merged in too. */
    private fun googlePayToken(networks: String = "\"VISA\",\"MASTERCARD\"", agreement: String = "agreement-1", extra: String = "") =
        payer.formToken("""{"amount":1000,"currency":"EUR","dna":{"brandPriority":[$networks],$extra
            "smartForm":{"GOOGLEPAY":{"metadata":{"gateway":"stubgateway","gatewayMerchantId":"12345678","agreementUuid":"$agreement"}}}}}""")

    private fun processGooglePay(formToken: String) {
        // Requests GOOGLE_PAY as the payment method, and idle() then runs the main-looper work
        // this starts.
        Lyra.process(payer.activity.supportFragmentManager, formToken, payer.handler, ProcessOptions(paymentMethodType = LyraPaymentMethods.GOOGLE_PAY))
        payer.idle()
    }

    /**
     * single() fails if no selector, or more than one, is attached.
     */
    private fun selector() = payer.activity.supportFragmentManager.fragments.filterIsInstance<PaymentSelectorFragment>().single()

    private fun loaderShown() = payer.activity.supportFragmentManager.fragments.any { it is LoaderDialogFragment }

    @Test
    fun payButtonInSelectorPaysAfterTheRemainingFields() {
        payer.process(googlePayToken(extra = """"cards":{"DEFAULT":{"fields":{"identityDocumentNumber":{"required":true,"hidden":false,"clearOnError":false,"sensitive":false}}}},"""))
        payer.waitFor("the selector") { payer.activity.supportFragmentManager.fragments.any { it is PaymentSelectorFragment && it.view != null } }
        // Searches the selector's whole view tree for the PayButton, and the !! fails the test if
        // there is none.
        val button = payer.findOrNull(selector().requireView()) { it is PayButton }!!
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        // The required identityDocumentNumber field makes the card form open after Google Pay, so
        // it can be filled in before paying.
        payer.waitFor("the remaining fields") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        payer.type("identityDocumentNumber", "12345678")
        payer.pay()
        assertNull(payer.error)
        assertTrue(payer.response.toString(), payer.response.toString().contains("GOOGLEPAY"))
        // The loader dialog must be gone once the outcome is in.
        assertTrue(!loaderShown())
    }

    @Test
    fun directGooglePayPaysAtOnce() {
        // The wallet returns this card number, and its last four digits are checked in the
        // response.
        PaymentsClient.payerCardNumber = "4970 1000 0000 0014"
        processGooglePay(googlePayToken())
        payer.waitFor("the payment") { payer.response != null || payer.error != null }
        assertNull(payer.error)
        assertTrue(payer.response.toString(), payer.response.toString().contains("0014"))
    }

    @Test
    fun googlePayErrorsEndInOnError() {
        // no Google Pay form in the DNA
        processGooglePay(payer.formToken())
        // This error is already set after idle(), with no wait, because the DNA has no Google Pay
        // form.
        assertEquals(ErrorType.GOOGLE_MISSING_IN_DNA.errorCode, payer.error?.errorCode)

        // the platform refuses the payload (blank agreement): onError, and the loader is closed
        payer.error = null
        // A blank agreementUuid makes the platform refuse the payload, and its PSP_002 code
        // reaches onError unchanged.
        processGooglePay(googlePayToken(agreement = " "))
        payer.waitFor("the payload error") { payer.error != null }
        assertEquals("PSP_002", payer.error?.errorCode)
        payer.idle()
        assertTrue(!loaderShown())

        // the payload's brand is none of the DNA's cards
        payer.error = null
        // With AMEX as the only network, the payload's brand matches none of the DNA's cards.
        processGooglePay(googlePayToken(networks = "\"AMEX\""))
        payer.waitFor("the brand error") { payer.error != null }
        assertEquals(ErrorType.CARD_PAYLOAD_INFO_ERROR.errorCode, payer.error?.errorCode)

        // no network Google Pay takes: the button stays hidden and the payer is told why
        payer.error = null
        // This goes through the selector. MAESTRO leaves Google Pay unavailable, so a toast says
        // so and the PayButton exists but is not visible.
        payer.process(googlePayToken(networks = "\"MAESTRO\""))
        payer.waitFor("the selector") { payer.activity.supportFragmentManager.fragments.any { it is PaymentSelectorFragment && it.view != null } }
        assertEquals(payer.activity.getString(R.string.googlepay_status_unavailable), ShadowToast.getTextOfLatestToast())
        assertNotNull(payer.findOrNull(selector().requireView()) { it is PayButton && it.visibility != View.VISIBLE })
    }
}
