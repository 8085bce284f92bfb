/*
 * Told which test card the user picked in the test card popup.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import com.ixleria.sdk.model.testCard.TestCard

interface TestCardListener {

    fun testCardSelected(testCard: TestCard)
}
