/*
 * Starts the example merchant app under Robolectric with the stub platform running, and plays the
 * payer: types a card into the form, presses pay, and prints what the app's handler received.
 * Run: mvn -B -q test -Dtest=ExampleRun (see README).
 */
package com.ixleria.example

import com.ixleria.sdk.Payer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.platform.StubPlatform

@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun payWithACard() {
        StubPlatform.start()
        val app = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        val payer = Payer(app)
        payer.waitFor("the card form") { app.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        payer.type("pan", System.getProperty("example.pan", "4970100000000055"))
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
        payer.dialog.payBtn.performClick()
        payer.waitFor("the outcome") { app.outcome != null || payer.dialog.getErrorStatusMessage().contains("(") }
        if (app.outcome == null) println("Shown in the form: " + payer.dialog.getErrorStatusMessage())
    }
}
