package com.ixleria.sdk

import com.ixleria.sdk.manager.WebManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.StubPlatform

/** 3DS, currency-choice and receipt pages; the test plays each page's calls on the `sdk` object. */
@RunWith(RobolectricTestRunner::class)
class WebFlowsTest {
    private val payer = Payer()

    private fun open(formToken: String = payer.formToken()) {
        payer.process(formToken)
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
    }

    private fun fill(pan: String) {
        payer.type("pan", pan)
        if (payer.field("expiryDate").text.isEmpty()) payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
    }

    private val web get() = shadowOf(payer.findOrNull(payer.form) { it is WebManager } as WebManager)

    /** The `sdk` object WebManager registered, as the page sees it. */
    private val sdk get() = web.getJavascriptInterface("sdk")

    private fun call(name: String, vararg args: String): Any? =
        sdk.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(sdk, *args)

    /** Pays, then waits until the web view has loaded [page] for a new step (the page's getter [step] changed). */
    private fun payOnto(page: String, step: String): String {
        val before = runCatching { call(step) }.getOrNull()
        payer.dialog.payBtn.performClick()
        payer.waitFor(page) {
            web.lastLoadedUrl == "file:///android_asset/$page" && runCatching { call(step) }.getOrNull().let { it != null && it != before }
        }
        return call(step) as String
    }

    private fun krAnswer() = JSONObject(payer.response!!.getString("kr-answer"))

    private fun waitForOutcome() = payer.waitFor("the payment's outcome") { payer.response != null || payer.error != null }

    @Test
    fun authenticationResultIsResubmitted() {
        open()
        // Refused after authentication: the form's error panel, and the form stays for a retry.
        fill("4111110000000047")
        call("success", StubPlatform.authenticationResult(payOnto("3ds.html", "instruction"), true))
        payer.waitFor("the refusal") { payer.dialog.getErrorStatusMessage().contains("ACQ_001") }
        assertNull(payer.error)
        assertNull(payer.response)
        // Retry with a card accepted after authentication: a new step (the refusal's ecsPaymentId is dropped).
        fill("4111110000000039")
        call("success", StubPlatform.authenticationResult(payOnto("3ds.html", "instruction"), true))
        waitForOutcome()
        assertNull(payer.error)
        assertEquals("PAID", krAnswer().getString("orderStatus"))
    }

    @Test
    fun currencyChoiceIsResubmitted() {
        open()
        fill(StubPlatform.DCC_CARDS.entries.first { it.value == "USD" }.key)
        call("choice", StubPlatform.dccChoice(payOnto("redirect.html", "redirectUrl"), true))
        waitForOutcome()
        assertNull(payer.error)
        val details = krAnswer().getJSONArray("transactions").getJSONObject(0).getJSONObject("transactionDetails")
        assertEquals("USD", details.getJSONObject("dccDetails").getString("currency"))
    }

    @Test
    fun closedReceiptEndsInSuccess() {
        open(payer.formToken("""{"amount":1000,"currency":"EUR","receipt":true}"""))
        fill("4111111111111111")
        assertTrue(payOnto("receipt.html", "receiptUrl").startsWith(StubPlatform.BASE_URL + "/stub/receipt?d="))
        assertNull(payer.response)
        call("closeReceipt")
        waitForOutcome()
        assertNull(payer.error)
        assertNotNull(payer.response!!.getString("kr-hash"))
    }
}
