/*
 * Checks that each brand detector picks card brands from a PAN's leading digits and keeps only the
 * brands that the supported list names. The helper builds a detector through the factory from a
 * detector type, the Robolectric application and the supported names. It maps the detected brands
 * back to names, so each case compares plain string lists. The bin-range test runs a table of
 * (supported, PAN, expected) cases, and the test-card test checks the same filtering against the
 * test-card file.
 */
package com.ixleria.sdk

import com.ixleria.sdk.engine.paymentForm.detector.BrandDetectorFactory
import com.ixleria.sdk.engine.paymentForm.detector.BrandDetectorFactory.BrandDetectorType
import com.ixleria.sdk.engine.paymentForm.detector.RegexBrandDetector
import com.ixleria.sdk.model.Brand
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrandDetectionTest {
    /**
     * Each name is wrapped in Brand before it reaches the factory. The returned names keep the
     * detector's order, and the two-brand cases compare that order exactly.
     */
    private fun detect(type: BrandDetectorType, supported: List<String>, pan: String): List<String> =
        BrandDetectorFactory.getBrandDetector(type, RuntimeEnvironment.getApplication(), supported.map(::Brand))
            .detect(pan).map { it.brandName }

    @Test
    fun brandsAreDetectedFromTheBinRangeFile() {
        val cards = listOf("VISA", "MASTERCARD", "AMEX")
        // Unknown prefixes and the empty PAN both give DEFAULT, never an empty list. The spaced
        // PAN shows that grouping spaces are tolerated, and the lone "4" shows that one digit is
        // enough for VISA.
        val cases = listOf(
            Triple(cards, "4111 1111 1111 1111", listOf("VISA")),
            Triple(cards, "4", listOf("VISA")),
            Triple(cards, "5555555555554444", listOf("MASTERCARD")),
            Triple(cards, "378282246310005", listOf("AMEX")),
            Triple(cards, "9999999999999995", listOf("DEFAULT")),
            Triple(cards, "", listOf("DEFAULT")),
            // 4917: VISA|VISA_ELECTRON, kept as far as the DNA supports them
            Triple(cards + "VISA_ELECTRON", "4917610000000000", listOf("VISA", "VISA_ELECTRON")),
            Triple(cards, "4917610000000000", listOf("VISA")),
            Triple(listOf("MASTERCARD"), "4917610000000000", listOf("VISA")),
            // a longer prefix refines a shorter one: 4026 is VISA_ELECTRON under 40 (VISA)
            Triple(cards + "VISA_ELECTRON", "4026000000000002", listOf("VISA_ELECTRON")),
            Triple(cards, "4000000000000002", listOf("VISA")),
        )
        for ((supported, pan, expected) in cases) {
            // The message carries the PAN and the supported list, so a failing row names itself.
            assertEquals("$pan with $supported", expected, detect(BrandDetectorType.BIN_RANGE, supported, pan))
        }
        // Brand compares by value, so two Brand("VISA") collapse to one under distinct().
        assertEquals(1, listOf(Brand("VISA"), Brand("VISA")).distinct().size)
        // the fixed prefixes: Discover's 644-649 stand beside its 622 range
        assertEquals(listOf("DISCOVER"), RegexBrandDetector.detect("6445000000000000").map { it.brandName })
    }

    @Test
    fun testCardsAreDetectedFromTheTestCardsFile() {
        val cards = listOf("VISA", "MASTERCARD")
        assertEquals(listOf("MASTERCARD"), detect(BrandDetectorType.TEST_CARDS, cards, "5555 5500 0000 0010"))
        // Without VISA_ELECTRON in the supported list, the co-branded test card yields VISA only.
        // Adding it yields both, in that order.
        assertEquals(listOf("VISA"), detect(BrandDetectorType.TEST_CARDS, cards, "4917100000000010"))
        assertEquals(listOf("VISA", "VISA_ELECTRON"), detect(BrandDetectorType.TEST_CARDS, cards + "VISA_ELECTRON", "4917100000000010"))
        // A VISA-prefixed PAN that the test-card file does not list still gives DEFAULT with this
        // detector type.
        assertEquals(listOf("DEFAULT"), detect(BrandDetectorType.TEST_CARDS, cards, "4111111111111111"))
    }
}
