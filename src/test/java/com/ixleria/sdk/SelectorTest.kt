/*
 * Exercises the selector sheet that opens when the form token's dna lists categories or saved
 * tokens: a category opens a card form limited to its brands, a saved card pays by token and
 * security code, and cancelling the sheet asks whether to quit. start splices each test's dna JSON
 * into a form token, tests wait for a live selector fragment, then click through it with Payer's
 * helpers. Outcomes are read from the handler's response or error and from kr-answer's first
 * transaction.
 */
package com.ixleria.sdk

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.view.ExpirationDateKeyboardFragment
import com.ixleria.sdk.view.GooglePayFragment
import com.ixleria.sdk.view.PaymentSelectorFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Payment selector (J8), saved-token payment (J9) and the selector's quit dialog (J14). */
@RunWith(RobolectricTestRunner::class)
class SelectorTest {
    private val payer = Payer()

    /**
     * debitCreditCards is null and yields no button, as the first test's two-label check shows;
     * creditCards also hides the cardholder-name field.
     */
    private val twoCategories = """"categories":{"debitCreditCards":null,"debitCards":{"appId":"card","param":["VISA"]},
        "creditCards":{"appId":"card","param":["MASTERCARD"],"fields":{"cardHolderName":{"hidden":true}}}}"""

    /**
     * A saved VISA card with a masked PAN and a fixed expiry, as it appears under tokens.
     */
    private fun token(id: String, pan: String) =
        """{"token":"$id","brand":"VISA","fields":{"pan":{"value":"$pan"},"expiryDate":{"value":"12/2030"}}}"""

    private fun start(dna: String) {
        // The dna text is placed inside braces, so callers pass object members without the outer
        // braces.
        payer.process(payer.formToken("""{"amount":1000,"currency":"EUR","orderId":"order-1","dna":{$dna}}"""))
    }

    private fun selector(): PaymentSelectorFragment {
        payer.waitFor("the selector") { selectorOrNull()?.view != null }
        return selectorOrNull()!!
    }

    private fun selectorOrNull() =
        payer.activity.supportFragmentManager.fragments.filterIsInstance<PaymentSelectorFragment>().lastOrNull { it.isAdded && !it.isRemoving }

    private fun waitForForm() =
        payer.waitFor("the payment form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }

    /**
     * Post-order: a group's children come before the group itself.
     */
    private fun views(root: View, match: (View) -> Boolean): List<View> =
        if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it), match) } + listOfNotNull(root.takeIf(match))
        else listOfNotNull(root.takeIf(match))

    private fun click(root: View, text: String) {
        // The clickable button is taken as the label's grandparent, so this needs the label to sit
        // exactly two levels inside it.
        payer.find(root as ViewGroup) { it is TextView && it.text.toString() == text }.let { (it.parent.parent as View).performClick() }
        payer.idle()
    }

    /**
     * Each brand logo's content description is its brand name, so the list reads like
     * ["MASTERCARD"].
     */
    private fun logos() = views(payer.view(R.id.payment_sdk_field_pan_logos_layout)) { it is ImageView }.map { it.contentDescription.toString() }

    private fun quitDialog(): AlertDialog {
        payer.waitFor("the quit dialog") { payer.activity.supportFragmentManager.findFragmentByTag("QuitPaymentDialog") != null }
        // The quit dialog fragment shows an AlertDialog, whose buttons the tests press.
        return (payer.activity.supportFragmentManager.findFragmentByTag("QuitPaymentDialog") as EngineHandler.QuitPaymentDialogFragment).dialog as AlertDialog
    }

    private fun krAnswer() = JSONObject(payer.response!!.getString("kr-answer")).getJSONArray("transactions").getJSONObject(0)

    @Test
    fun categoryOpensNarrowedCardFormAndBackReturnsToSelector() {
        // Google Pay metadata puts a GooglePayFragment in smartFormGrid; cards.DEFAULT shows
        // cardHolderName, yet the credit category still hides it.
        start("""$twoCategories,"smartForm":{"GOOGLEPAY":{"metadata":{"gateway":"gw","gatewayMerchantId":"m-1","agreementUuid":"a-1"}}},
            "cards":{"DEFAULT":{"fields":{"cardHolderName":{"required":false,"hidden":false,"clearOnError":false,"sensitive":false}}}}""")
        val sheet = selector()
        val buttons = views(sheet.requireView().findViewById(R.id.categoryGrid)) { it is TextView }.map { (it as TextView).text.toString() }
        // Expected order is Credit then Debit, not the order of the keys in the JSON.
        assertEquals(listOf("Credit card", "Debit card"), buttons)
        assertTrue(sheet.childFragmentManager.findFragmentById(R.id.smartFormGrid).let { it is GooglePayFragment && it.view != null })

        click(sheet.requireView(), "Credit card")
        waitForForm()
        assertEquals(listOf("MASTERCARD"), logos())
        payer.type("pan", "5555555555554444")
        // The call asserts only that the field exists, because field throws otherwise.
        payer.field("securityCode")
        assertNull(payer.findOrNull(payer.form) { it.id == R.id.payment_sdk_field_cardHolderName })
        // Cancels every open expiry keyboard so the next click reaches the form's back button.
        payer.activity.supportFragmentManager.fragments.filterIsInstance<ExpirationDateKeyboardFragment>().forEach { it.dialog!!.cancel() }
        payer.view<View>(R.id.payment_sdk_header_back_button).performClick()
        payer.idle()
        // Back returns to the same sheet, still showing, and ends nothing.
        assertTrue(sheet.isAdded && sheet.dialog!!.isShowing)
        assertNull(payer.error)

        click(sheet.requireView(), "Debit card")
        waitForForm()
        assertEquals(listOf("VISA"), logos())
        payer.type("pan", "4111111111111111")
        // In the debit category the cardholder-name field is present.
        payer.field("cardHolderName")
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
        payer.pay()
        assertNull(payer.error)
        assertEquals("PAID", krAnswer().getString("status"))
        payer.idle()
        // After payment, no live selector and no quit dialog remain.
        assertNull(selectorOrNull())
        assertNull(payer.activity.supportFragmentManager.findFragmentByTag("QuitPaymentDialog"))
    }

    @Test
    fun dismissingSelectorAsksToQuit() {
        start(twoCategories)
        // Cancelling the sheet opens the quit dialog; the negative button brings the selector back
        // with no error.
        selector().dialog!!.cancel()
        payer.idle()
        quitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        payer.idle()
        assertNull(payer.error)
        selector().dialog!!.cancel()
        payer.idle()
        // The positive button ends the payment with PAYMENT_CANCELLED through the handler.
        quitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        payer.idle()
        assertEquals(LyraMobException.ErrorType.PAYMENT_CANCELLED.errorCode, payer.error?.errorCode)
    }

    @Test
    fun selectorThatCannotBeBuiltEndsThePaymentWithAnError() {
        start(""""categories":{"debitCards":{"appId":"card","param":["VISA"]},"giftCards":{"appId":"card","param":["MASTERCARD"]}}""") // no label
        payer.waitFor("the error") { payer.error != null }
        // A selector that cannot be built ends the payment with UNEXPECTED_ERROR instead of
        // showing.
        assertEquals(LyraMobException.ErrorType.UNEXPECTED_ERROR.errorCode, payer.error!!.errorCode)
    }

    @Test
    fun savedCardPaysWithTokenAndCvv() {
        start(""""tokens":{"cards":[${token("tok-1", "411111XXXXXX1111")}]}""")
        val sheet = selector()
        val button = views(sheet.requireView()) { it.id == R.id.tokenBtnTxt }.single() as TextView
        // The button shows four bullets and the last four digits of the masked PAN.
        assertEquals("•••• 1111", button.text.toString())
        val logo = (button.parent as ViewGroup).findViewById<ImageView>(R.id.brandView)
        // Compares the drawable's source resource with the one BrandEnum.VISA names.
        assertEquals(BrandEnum.VISA.drawableId, shadowOf(logo.drawable).createdFromResId)
        // Taken before paying, so its lastPaymentFormGenerator can be read after the payment.
        val engine = Lyra.engineHandler!!

        click(sheet.requireView(), "•••• 1111")
        waitForForm()
        assertEquals("411111XXXXXX1111", payer.field("pan").text.toString().replace(" ", ""))
        // The PAN and expiry of a saved card are prefilled and locked.
        assertFalse(payer.field("pan").isEnabled)
        assertFalse(payer.field("expiryDate").isEnabled)
        payer.idle()
        // Nothing is sent until the security code is entered and pay is pressed.
        assertTrue(payer.response == null && payer.error == null)
        payer.type("securityCode", "123")
        payer.pay()
        assertNull(payer.error)
        assertEquals("tok-1", krAnswer().getString("paymentMethodToken"))
        // Reads a private field by reflection; a rename makes getDeclaredField throw.
        val sent = EngineHandler::class.java.getDeclaredField("lastPaymentFormGenerator").apply { isAccessible = true }
            .get(engine) as PaymentFormGenerator
        // Apart from brand, the sent data holds only the token and security code, with no PAN or
        // expiry.
        assertEquals(listOf("paymentMethodToken", "securityCode"), sent.data.keys().asSequence().filter { it != "brand" }.sorted().toList())
    }

    @Test
    fun forcedTokenWithoutCvvSubmitsItself() {
        // Forced tokens and an optional VISA security code let the first token pay at once, with
        // no selector or form.
        start("""$twoCategories,"cards":{"VISA":{"fields":{"securityCode":{"required":false}}}},
            "tokens":{"forced":true,"cards":[${token("tok-1", "411111XXXXXX1111")},${token("tok-2", "411111XXXXXX2222")}]}""")
        // No click is made: the outcome must arrive on its own.
        payer.waitFor("the payment's outcome") { payer.response != null || payer.error != null }
        assertNull(selectorOrNull())
        assertNull(payer.error)
        assertEquals("tok-1", krAnswer().getString("paymentMethodToken"))
    }
}
