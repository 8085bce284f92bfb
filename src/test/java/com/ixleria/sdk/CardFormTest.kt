/*
 * Drives the card payment form end to end under Robolectric through the shared Payer helper. Each
 * test opens a form token whose DNA is spliced in as raw JSON, fills fields and pays. Small
 * helpers build field JSON, look up views by resource name, pick spinner rows by item key, read
 * help popups and find the expiry keyboard fragment. pay() clears the last recorded platform
 * request, clicks pay and waits for a handler result or a shown error panel. It then returns the
 * paymentForm object that was sent, so tests assert on what actually left the form.
 */
package com.ixleria.sdk

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixleria.sdk.engine.paymentForm.renderer.BrandSelectorAdapter
import com.ixleria.sdk.engine.paymentForm.renderer.core.MaterialSpinner
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.view.ExpirationDateKeyboardFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.platform.StubPlatform
import java.util.Calendar

/** The card form's extra parts: test cards, installment lists, expiry keyboard, help popups, brand choice, extra fields. */
@RunWith(RobolectricTestRunner::class)
class CardFormTest {
    /**
     * JUnit builds a new instance of the class for every test method, so each test gets its own
     * Payer.
     */
    private val payer = Payer()

    /**
     * The dna argument is pasted raw into the token JSON, so it must be a valid JSON object. The
     * form counts as open once the fragment tagged PaymentDialogFragment has a view.
     */
    private fun open(dna: String = "{}") {
        payer.process(payer.formToken("""{"amount":1000,"currency":"EUR","orderId":"order-1","dna":$dna}"""))
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
    }

    /**
     * Puts the given fields map under the DEFAULT card entry.
     */
    private fun fields(json: String) = """{"cards":{"DEFAULT":{"fields":$json}}}"""
    /**
     * The four flags are fixed, and extra is appended inside the braces, so it must start with a
     * comma. For example, field(""","validators":["MAIL"]""") gives
     * {"required":true,...,"sensitive":false,"validators":["MAIL"]}.
     */
    private fun field(extra: String) = """{"required":true,"hidden":false,"clearOnError":false,"sensitive":false$extra}"""

    /**
     * Ids are resolved by name at runtime because field views are named payment_sdk_field_<name>.
     * getIdentifier returns 0 when nothing matches.
     */
    private fun id(name: String, type: String = "id") = payer.form.resources.getIdentifier(name, type, payer.form.context.packageName)
    private fun spinner(name: String): MaterialSpinner = payer.view(id("payment_sdk_field_$name"))
    /**
     * mapNotNull drops any adapter row that is not an Item, so the list holds only the keys that
     * can be chosen.
     */
    private fun keys(s: Spinner) = (0 until s.adapter.count).mapNotNull { (s.adapter.getItem(it) as? Item)?.key }

    /** Picks the item with this key as the drop-down would: by spinner row. */
    private fun choose(s: Spinner, key: String) {
        // first() throws if no row has the key, so a misspelt key fails here. idle() then lets the
        // selection listeners run before the next step.
        s.setSelection((0 until s.adapter.count).first { (s.adapter.getItem(it) as? Item)?.key == key })
        payer.idle()
    }

    /**
     * This reads the most recent popup window that Robolectric recorded, so it must follow the
     * click that opens one.
     */
    private fun popup(): View = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    private fun helpText(buttonId: Int): String {
        payer.view<View>(buttonId).performClick()
        payer.idle()
        // The CVV help popup has its own text view. Other help popups fall back to a TextView
        // found under helpContent, and the cast fails the test if there is none.
        return popup().findViewById<TextView>(R.id.textCvvHelpContent)?.text?.toString()
            ?: (payer.find(popup().findViewById(R.id.helpContent)) { it is TextView } as TextView).text.toString()
    }

    /**
     * singleOrNull gives null both when no keyboard is attached and when more than one is, so the
     * null checks also catch a duplicated keyboard.
     */
    private fun keyboard() = payer.activity.supportFragmentManager.fragments.filterIsInstance<ExpirationDateKeyboardFragment>().singleOrNull()

    /** Pays and waits for the outcome: the handler called, or the error panel shown for a retry. */
    private fun pay(): JSONObject {
        // This is cleared so that the wait below cannot be satisfied by a request recorded by an
        // earlier payment.
        StubPlatform.lastProcessPayment = null
        payer.dialog.payBtn.performClick()
        payer.waitFor("the payment's outcome") {
            // A refusal leaves both response and error null and shows the error panel for a retry.
            // The last clause accepts that state only after a new request has been recorded.
            payer.response != null || payer.error != null || (StubPlatform.lastProcessPayment != null && payer.dialog.isErrorStatusMessageVisible())
        }
        // The !! fails the test when the outcome came without any request reaching the platform.
        return JSONObject(StubPlatform.lastProcessPayment!!).getJSONObject("paymentForm")
    }

    private fun fillCard(pan: String = "4111111111111111") {
        payer.type("pan", pan)
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
    }

    @Test
    fun testCardFromThePopupFillsTheFormAndPaysWithItsOutcome() {
        open()
        assertEquals(View.VISIBLE, payer.view<View>(R.id.testModeLayout).visibility)
        // The floating button opens the test-card popup, whose brandLayout holds one button per
        // brand.
        payer.view<View>(R.id.floatingActionButton).performClick()
        payer.idle()
        val brands = popup().findViewById<ViewGroup>(R.id.brandLayout)
        val buttons = (0 until brands.childCount).map { brands.getChildAt(it) }
        // the file's AMEX cards are left out: the DNA has VISA and MASTERCARD only
        assertEquals(listOf("VISA", "MASTERCARD"), buttons.map { it.findViewById<TextView>(R.id.testCardBrandName).text.toString() })
        buttons[0].findViewById<View>(R.id.testCardLogo).performClick()
        val cards = popup().findViewById<ViewGroup>(R.id.cardLayout)
        // Five VISA test cards are listed. Row 1 is refused, so the form shows its error panel
        // instead of calling the handler.
        assertEquals(5, cards.childCount)
        cards.getChildAt(1).performClick() // 4111110000000021, refused
        payer.idle()
        // Spaces are stripped because the PAN field groups its digits.
        assertEquals("4111110000000021", payer.field("pan").text.toString().replace(" ", ""))
        assertEquals("12/2030", payer.field("expiryDate").text.toString())
        assertEquals("123", payer.field("securityCode").text.toString())
        val sent = pay()
        assertEquals("4111110000000021", sent.getString("pan"))
        // A null response together with a visible error panel is the refusal state, which leaves
        // the form open for another try.
        assertNull(payer.response)
        assertTrue(payer.dialog.isErrorStatusMessageVisible())
    }

    @Test
    fun installmentListsFollowTheChoiceAndAreSent() {
        // installmentNumber offers the keys -1, 3 and 6, while the delay field offers only
        // DYNAMIC.
        open(fields("""{"installmentNumber":${field(""","values":{"-1":"1:::","3":"3:0::","6":"6:1::"}""")},
            "firstInstallmentDelay":${field(""","values":{"DYNAMIC":"DYNAMIC"}""")}}"""))
        fillCard() // BIN 411111: up to 3 months of delay in binOptions.json
        val installments = spinner("installmentNumber")
        val delay = spinner("firstInstallmentDelay")
        assertEquals(listOf("-1", "3", "6"), keys(installments))
        // The DNA gives only DYNAMIC for the delay, so the four keys 0 to 3 come from the BIN's
        // allowed delay.
        assertEquals(listOf("0", "1", "2", "3"), keys(delay))
        choose(installments, "-1")
        // Choosing -1 disables the delay spinner and choosing 3 enables it again, so the delay can
        // only be picked alongside real installments.
        assertFalse(delay.isEnabled)
        choose(installments, "3")
        assertTrue(delay.isEnabled)
        choose(delay, "2")
        val sent = pay()
        // Both values are sent as the chosen items' keys, as strings.
        assertEquals("3", sent.getString("installmentNumber"))
        assertEquals("2", sent.getString("firstInstallmentDelay"))
        assertNotNull(payer.response)
    }

    @Test
    fun expiryKeyboardHelpPopupsAndCoBrandChoice() {
        // brandPriority puts VISA_ELECTRON before VISA. AMEX and VISA_ELECTRON copy the DEFAULT
        // card entry, so they get the same fields.
        open("""{"brandPriority":["VISA_ELECTRON","VISA"],"categories":{"debitCreditCards":{"param":["VISA","VISA_ELECTRON","AMEX"]}},
            "cards":{"VISA_ELECTRON":{"copyFrom":"cards.DEFAULT"},"AMEX":{"copyFrom":"cards.DEFAULT"}}}""")
        val context = payer.form.context
        payer.type("pan", "378282246310005")
        repeat(4) { payer.idle() } // under 16 digits the PAN is checked after 5 s
        // An AMEX PAN switches the CVV help to the AMEX-specific text.
        assertEquals(context.getString(R.string.payment_sdk_cvv_amex_help_content), helpText(R.id.payment_sdk_cvv_help_button))

        // co-branded BIN 491710: brand spinner in brandPriority order, with its help
        payer.field("pan").requestFocus()
        // This PAN has a full 16 digits, so it is checked without the 5 s delay that the 15-digit
        // AMEX PAN needed.
        payer.type("pan", "4917101234567816")
        val brandSpinner = payer.view<Spinner>(R.id.payment_sdk_brandSpinner)
        assertEquals(View.VISIBLE, brandSpinner.visibility)
        assertEquals(listOf("VISA_ELECTRON", "VISA"), (brandSpinner.adapter as BrandSelectorAdapter).brands.map { it.brandName })
        assertEquals(context.getString(R.string.payment_sdk_brand_choice_help_content), helpText(R.id.payment_sdk_pan_help_button))
        // Row 1 is VISA. The CVV help goes back to the generic text, and VISA is the brand later
        // sent.
        brandSpinner.setSelection(1)
        payer.idle()
        assertEquals(context.getString(R.string.payment_sdk_cvv_help_content), helpText(R.id.payment_sdk_cvv_help_button))

        // expiry keyboard: this year greys out past months; a tap outside closes it
        payer.field("expiryDate").requestFocus() // as a tap on it
        payer.idle()
        val year = Calendar.getInstance().get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, so months up to and including its value count as past. For
        // example, in May MONTH is 4, so 01 to 04 are disabled and 05 to 12 are enabled.
        val month = Calendar.getInstance().get(Calendar.MONTH)
        val grid = keyboard()!!.requireView() as ViewGroup
        payer.tapText(grid, year.toString())
        for (m in 1..12) assertEquals(m > month, payer.find(grid) { it is TextView && it.text == "%02d".format(m) }.isEnabled)
        // ACTION_OUTSIDE imitates a tap outside the keyboard, and it has to be delivered to the
        // keyboard's own dialog.
        keyboard()!!.requireDialog().onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0f, 0f, 0))
        payer.idle()
        assertNull(keyboard())
        payer.chooseExpiry(12, 2030)
        // After a choice the keyboard is closed and focus has moved on to the CVV field.
        assertNull(keyboard())
        assertEquals("12/2030", payer.field("expiryDate").text.toString())
        assertTrue(payer.field("securityCode").hasFocus())

        payer.type("securityCode", "123")
        val sent = pay()
        // The brand chosen in the spinner is sent, not the first one in brandPriority.
        assertEquals("VISA", sent.getString("brand"))
        assertEquals("12/2030", sent.getString("expiryDate"))
        assertNotNull(payer.response)
    }

    @Test
    fun recreatedActivityClosesTheKeyboardAndKeepsThePaymentOverlay() {
        // The test builds its own activity controller so it can recreate the activity. The
        // class-level Payer is not used here.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val app = Payer(controller.get())
        app.process(app.formToken())
        app.waitFor("the card form") { app.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        app.type("pan", "4111111111111111")
        app.chooseExpiry(12, 2030)
        app.type("securityCode", "123")
        // Opens the expiry keyboard so that the recreation below has a keyboard to close.
        app.field("expiryDate").performClick()
        app.idle()
        // The dialog is captured before recreation so the overlay check looks at the same dialog
        // object.
        val dialog = app.dialog
        // The payment request is held, so the form stays in its loading state through the
        // recreation.
        app.payAndHoldTheRequest()

        controller.recreate()
        app.idle()
        // none() also passes when no keyboard fragment exists at all after recreation.
        assertTrue(controller.get().supportFragmentManager.fragments.none { it is ExpirationDateKeyboardFragment && it.isAdded })
        assertEquals(View.VISIBLE, dialog.binding.loadingPanel.visibility)
        // Releasing the held request must still deliver the answer to the handler after the
        // activity was rebuilt.
        app.sendHeldRequests()
        app.waitFor("the payment's outcome") { app.response != null }
    }

    @Test
    fun identityMailAndRegistrationFieldsAreValidatedAndSent() {
        // doRegister is optional and starts as "false". The MAIL and NUMERIC validators decide
        // when the pay button can show.
        open(fields("""{"cardHolderMail":${field(""","validators":["MAIL"]""")},
            "identityDocumentType":${field(""","values":{"CC":"CC","PP":"PP"}""")},
            "identityDocumentNumber":${field(""","validators":["NUMERIC"]""")},
            "doRegister":{"required":false,"hidden":false,"clearOnError":false,"sensitive":false,"value":"false"}}"""))
        fillCard()
        val type = spinner("identityDocumentType")
        // The closed-spinner view for row 1 shows a readable label for CC rather than the raw key.
        assertEquals("Citizenship card (CC)", (type.adapter.getView(1, null, type) as TextView).text.toString())
        choose(type, "PP")
        // a recycled drop-down row does not keep the chosen row's highlight
        val rowOf = { key: String -> (0 until type.adapter.count).first { (type.adapter.getItem(it) as? Item)?.key == key } }
        val chosenRow = type.adapter.getDropDownView(rowOf("PP"), null, type)
        assertNotNull(chosenRow.background)
        // Passing the chosen row back as the convertView must clear its highlight background.
        assertNull(type.adapter.getDropDownView(rowOf("CC"), chosenRow, type).background)
        payer.type("identityDocumentNumber", "12345678")
        payer.type("cardHolderMail", "not-a-mail")
        // A value that fails the MAIL validator keeps the pay button from showing.
        assertFalse(payer.dialog.payBtn.visibility == View.VISIBLE)
        payer.type("cardHolderMail", "payer@example.com")
        assertEquals(View.VISIBLE, payer.dialog.payBtn.visibility)
        val register = payer.view<Switch>(R.id.payment_sdk_field_doRegister)
        // in the registration area below the form, shown
        var area: View = register
        // The loop climbs from the switch to the child of rootPaymentLayout that holds it, to tell
        // which area it sits in.
        while (area.parent !== payer.dialog.rootPaymentLayout) area = area.parent as View
        assertTrue(area !== payer.dialog.paymentFormLayout && area.visibility == View.VISIBLE)
        // One click flips the switch from its initial "false", so "true" is sent.
        register.performClick()
        payer.idle()
        val sent = pay()
        assertEquals("PP", sent.getString("identityDocumentType"))
        assertEquals("12345678", sent.getString("identityDocumentNumber"))
        assertEquals("payer@example.com", sent.getString("cardHolderMail"))
        assertEquals("true", sent.getString("doRegister"))
        val answer = JSONObject(payer.response!!.getString("kr-answer"))
        // optString with a null fallback returns null when the key is absent, so this requires a
        // payment method token in the first transaction.
        assertNotNull(answer.getJSONArray("transactions").getJSONObject(0).optString("paymentMethodToken", null))
    }
}
