/*
 * Covers the main card payment path against the stub platform: initialization checks, the form
 * header, paying, refusal and retry, PAN formatting and brand logos, cancelling, and raw HTTP
 * errors. Most tests go through Payer, which opens the form from a form token, types into fields
 * and waits on the handler's response or error. Lyra.process is also called from coroutines to
 * check its suspending form. The held-request helpers freeze a payment in flight, so cancelProcess
 * can be tried while that payment is still pending.
 */
package com.ixleria.sdk

import android.view.View
import android.widget.ImageView
import com.ixleria.sdk.client.core.AbstractClient
import com.ixleria.sdk.client.core.GenericCallback
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.platform.StubPlatform
import java.net.ServerSocket

/** Jobs J0, J1, J2, J3 and J14: initialize, the card form, pay, refusals, brands and cancel. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    private val payer = Payer()

    /**
     * By default this uses payer.formToken(). The form counts as open once the
     * PaymentDialogFragment has a view.
     */
    private fun openForm(token: String = payer.formToken()) {
        payer.process(token)
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
    }

    /**
     * The expiry is always 12/2030, so only the PAN and the CVV vary between tests.
     */
    private fun enterCard(pan: String, cvv: String = "123") {
        payer.type("pan", pan)
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", cvv)
    }

    @Test
    fun cardPaymentSucceeds() {
        openForm()
        val header = payer.dialog.binding.paymentSdkPaymentHeaderInclude
        assertEquals("Shop", header.shopNameView.text.toString())
        assertTrue(header.orderTextView.text.contains("order-1"))
        assertTrue(header.currencyTextView.text.contains("EUR"))
        enterCard("4111111111111111")
        payer.pay()
        assertNull(payer.error)
        val answer = JSONObject(payer.response!!.toString())
        val krAnswer = JSONObject(answer.getString("kr-answer"))
        assertEquals("PAID", krAnswer.getString("orderStatus"))
        assertEquals("order-1", krAnswer.getJSONObject("orderDetails").getString("orderId"))
        // kr-hash must equal the hash of the kr-answer string under the public key, recomputed
        // here with the platform's own hash function.
        assertEquals(stubs.platform.StubPlatform.hash(Payer.PUBLIC_KEY, answer.getString("kr-answer")), answer.getString("kr-hash"))
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun suspendProcessReturnsTheResponseOrThrows() {
        var result: Any? = null
        // Dispatchers.Unconfined runs the coroutine on the calling thread up to its first
        // suspension, so process starts right away and the test can then wait for the form.
        GlobalScope.launch(Dispatchers.Unconfined) {
            result = try { Lyra.process(payer.activity.supportFragmentManager, payer.formToken()) } catch (e: LyraException) { e }
        }
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        var second: Any? = null // a payment is already in progress: cancelled, not left suspended
        GlobalScope.launch(Dispatchers.Unconfined) {
            second = try { Lyra.process(payer.activity.supportFragmentManager, payer.formToken()) } catch (e: CancellationException) { e }
        }
        // The second launch is also Unconfined, so the cancellation must have happened inside the
        // launch call itself, since the check runs without waiting.
        assertTrue(second is CancellationException)
        enterCard("5555555555554444")
        payer.dialog.payBtn.performClick()
        payer.waitFor("the suspended result") { result != null }
        assertTrue(result.toString().contains("PAID"))

        result = null
        GlobalScope.launch(Dispatchers.Unconfined) {
            // An invalid token must end the suspended call with a LyraException carrying
            // INVALID_FORMTOKEN.
            result = try { Lyra.process(payer.activity.supportFragmentManager, "not a form token") } catch (e: LyraException) { e }
        }
        payer.waitFor("the suspended error") { result != null }
        assertEquals(ErrorType.INVALID_FORMTOKEN.errorCode, (result as LyraException).errorCode)
    }

    @Test
    fun initializeRejectsBadServerNamesAndKeys() {
        // Returns null when initialize succeeds and the error code otherwise. Exceptions other
        // than LyraMobException propagate and fail the test.
        fun initError(key: String, server: String) = try {
            Lyra.initialize(payer.activity, key, server); null
        } catch (e: LyraMobException) { e.errorCode }
        // A blank name and an unknown URL both give UNKNOWN_API_SERVER_NAME. A key of the wrong
        // form gives INVALID_KEY, and only the valid key with TEST succeeds.
        assertEquals(ErrorType.UNKNOWN_API_SERVER_NAME.errorCode, initError(Payer.PUBLIC_KEY, " "))
        assertEquals(ErrorType.UNKNOWN_API_SERVER_NAME.errorCode, initError(Payer.PUBLIC_KEY, "https://unknown.example"))
        assertEquals(ErrorType.INVALID_KEY.errorCode, initError("1234:testpublickey_x", "TEST"))
        assertNull(initError(Payer.PUBLIC_KEY, "TEST"))
    }

    @Test
    fun refusedCardShowsTheErrorClearsTheCvvAndCanPayAgain() {
        openForm()
        enterCard("4111110000000021")
        payer.pay()
        // With neither a response nor an error, the refusal stays inside the form.
        assertNull(payer.response ?: payer.error)
        assertTrue(payer.dialog.getErrorStatusMessage(), payer.dialog.getErrorStatusMessage().contains("ACQ_001"))
        // The refusal empties the CVV, so the next enterCard has to type it again.
        assertEquals("", payer.field("securityCode").text.toString())
        enterCard("4111110000000013")
        payer.pay()
        assertTrue(payer.response.toString().contains("PAID"))
    }

    @Test
    fun panInputDetectsBrandsGroupsAmexAndDrivesThePayButton() {
        openForm(payer.formToken("""{"amount":1000,"currency":"EUR","dna":{"cards":{"AMEX":{"copyFrom":"cards.DEFAULT"}},
            "categories":{"debitCreditCards":{"appId":"card","param":["VISA","MASTERCARD","AMEX"]}}}}"""))
        val pan = payer.field("pan")
        payer.type("pan", "4111111111111112")
        // Fires the focus-loss listener by hand so the form checks the PAN. This PAN differs from
        // the accepted 4111111111111111 only in its last digit.
        pan.onFocusChangeListener?.onFocusChange(pan, false)
        payer.idle()
        assertTrue(payer.view<com.google.android.material.textfield.TextInputLayout>(R.id.payment_sdk_field_pan).error != null)
        assertFalse(payer.dialog.payBtn.isEnabled && payer.dialog.payBtn.visibility == View.VISIBLE)

        payer.type("pan", "378282246310005")
        // The 15-digit AMEX number is grouped 4-6-5, while the 16-digit number below is grouped
        // 4-4-4-4.
        assertEquals("3782 822463 10005", pan.text.toString())
        // Visible images are traced back to the drawable resource they were created from, so the
        // check finds the AMEX logo in whichever view shows it.
        val logos = payer.findAll(payer.form) { it is ImageView && it.visibility == View.VISIBLE }
            .map { shadowOf((it as ImageView).drawable).createdFromResId }
        assertTrue(logos.toString(), R.drawable.payment_sdk_card_amex in logos)

        payer.type("pan", "5555555555554444")
        assertEquals("5555 5555 5555 4444", pan.text.toString())
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
        // The pay button is shown and enabled only once the PAN, expiry and CVV are all filled.
        assertTrue(payer.dialog.payBtn.isEnabled && payer.dialog.payBtn.visibility == View.VISIBLE)
    }

    @Test
    fun headerBackAndCancelProcessEndInPaymentCancelled() {
        openForm()
        // The header's back button and Lyra.cancelProcess both end in onError with
        // PAYMENT_CANCELLED.
        payer.dialog.binding.paymentSdkPaymentHeaderInclude.paymentSdkHeaderBackButton.performClick()
        payer.waitFor("the cancel") { payer.error != null }
        assertEquals(ErrorType.PAYMENT_CANCELLED.errorCode, payer.error!!.errorCode)

        // The error is reset before each run so that every wait sees only that run's outcome.
        payer.error = null
        openForm()
        Lyra.cancelProcess()
        payer.waitFor("the cancel") { payer.error != null }
        assertEquals(ErrorType.PAYMENT_CANCELLED.errorCode, payer.error!!.errorCode)
        if (payer.response != null) fail("no success expected")

        // a payment already sent cannot be cancelled: it is told so, and the payment goes on
        payer.error = null
        openForm()
        enterCard("4111111111111111")
        payer.payAndHoldTheRequest()
        Lyra.cancelProcess()
        // This error is already set when cancelProcess returns, without any wait.
        assertEquals(ErrorType.PAYMENT_CANNOT_BE_CANCELLED.errorCode, payer.error!!.errorCode)
        payer.sendHeldRequests()
        payer.waitFor("the payment's outcome") { payer.response != null }
        // The response then arrives, and the error recorded earlier is still
        // PAYMENT_CANNOT_BE_CANCELLED.
        assertEquals(ErrorType.PAYMENT_CANNOT_BE_CANCELLED.errorCode, payer.error!!.errorCode)
    }

    @Test
    fun errorStatusesAndStalledServersAreReported() {
        fun call(url: String, timeout: Int): Triple<LyraException, String?, Int?> {
            var outcome: Triple<LyraException, String?, Int?>? = null
            val callback = object : GenericCallback {
                override fun onSuccess(serverResponse: String, httpStatus: Int, ecsPaymentId: String) = fail("no success expected")
                override fun onError(exception: LyraException, serverResponse: String?, httpStatus: Int?) { outcome = Triple(exception, serverResponse, httpStatus) }
                override fun onFinally() {}
            }
            // executeRequest is not public, so it is reached by reflection with its exact
            // parameter types. The second int argument is the timeout in milliseconds.
            AbstractClient::class.java.getDeclaredMethod("executeRequest", Int::class.java, Int::class.java, String::class.java,
                String::class.java, JSONObject::class.java, Map::class.java, GenericCallback::class.java).apply { isAccessible = true }
                .invoke(object : AbstractClient() {}, 3, timeout, url, "POST", JSONObject(), null, callback)
            payer.waitFor("the request's outcome") { outcome != null }
            return outcome!!
        }
        // A 404 gives INVALID_SERVER_RESPONSE, while the status and the body still reach onError.
        val (error, body, status) = call(StubPlatform.BASE_URL + "/api-payment/V4/Charge/Public/Unknown", 30_000)
        assertEquals(ErrorType.INVALID_SERVER_RESPONSE.errorCode, error.errorCode)
        assertEquals(404, status)
        assertEquals("{\"error\":\"not found\"}", body)
        // Port 0 picks a free port. The listening socket queues the connection but never reads or
        // writes, so the 500 ms timeout fires, and use() closes the socket afterwards.
        ServerSocket(0).use { stalled -> // accepts connections and never answers
            assertEquals(ErrorType.SERVER_TIMEOUT_ERROR.errorCode, call("http://localhost:${stalled.localPort}/", 500).first.errorCode)
        }
    }
}
