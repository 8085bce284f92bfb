package com.ixleria.sdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CardPaymentTest {
    @Test
    fun cardPaymentSucceeds() {
        val payer = Payer()
        payer.process(payer.formToken())
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        payer.type("pan", "4111111111111111")
        payer.chooseExpiry(12, 2030)
        payer.type("securityCode", "123")
        payer.pay()
        assertEquals(null, payer.error)
        assertNotNull(payer.response)
        println(payer.response)
    }
}
