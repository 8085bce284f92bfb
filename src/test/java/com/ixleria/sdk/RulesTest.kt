/*
 * Checks each form field rule against accepted and rejected inputs, then how a Validator combines
 * rules. Every case runs both on the rule and on its copyRule() copy, so a copy must keep the
 * original's parameters such as its length limit. Expiry cases come from today's date, so they
 * stay current as time passes.
 */
package com.ixleria.sdk

import com.ixleria.sdk.engine.paymentForm.rule.LyraCardHolderNameRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraExpirationDateRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraLuhnRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMailRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.engine.paymentForm.rule.core.Validator
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun fieldRulesAcceptAndReject() {
        val now = Calendar.getInstance()
        // Calendar.MONTH is zero-based, so January reads 0 and becomes 1.
        val month = now.get(Calendar.MONTH) + 1
        val year = now.get(Calendar.YEAR)
        // Month 1 gives "12/" with the previous year; month 5 gives "04/" with the current year,
        // always before the current month and so expired.
        val lastMonth = if (month == 1) "12/${year - 1}" else "%02d/%d".format(month - 1, year)
        // "81" fails Luhn: from the right, 1 stays 1 and 8 doubles to 16, counted as 1+6=7, for a
        // sum of 8, which is not a multiple of ten. Expiry needs a two-digit month from 01 to 12,
        // a slash and exactly the year, so "1/", "ab/", "13/" and a trailing "x" are rejected. The
        // mail and cardholder-name rules accept empty text, while NonEmpty accepts a single space.
        val cases: List<Triple<BaseRule, String, Boolean>> = listOf(
            Triple(LyraLuhnRule(), "4111111111111111", true),
            Triple(LyraLuhnRule(), "4111 1111 1111 1111", true),
            Triple(LyraLuhnRule(), "79927398713", true), // odd length: doubling counts from the right
            Triple(LyraLuhnRule(), "79927398710", false),
            Triple(LyraLuhnRule(), "4111111111111112", false),
            Triple(LyraLuhnRule(), "81", false),
            Triple(LyraExpirationDateRule(), "%02d/%d".format(month, year), true),
            Triple(LyraExpirationDateRule(), "01/${year + 1}", true),
            Triple(LyraExpirationDateRule(), lastMonth, false),
            Triple(LyraExpirationDateRule(), "1/${year + 1}", false),
            Triple(LyraExpirationDateRule(), "ab/${year + 1}", false),
            Triple(LyraExpirationDateRule(), "13/${year + 1}", false),
            Triple(LyraExpirationDateRule(), "12/${year + 1}x", false),
            Triple(LyraMailRule(), "", true),
            Triple(LyraMailRule(), "jane.doe+x@mail.example.com", true),
            Triple(LyraMailRule(), "jane@mail", false),
            Triple(LyraMailRule(), "jane.mail.com", false),
            Triple(LyraMinLengthRule(3), "abc", true),
            Triple(LyraMinLengthRule(3), "ab", false),
            Triple(LyraMaxLengthRule(4), "abcd", true),
            Triple(LyraMaxLengthRule(4), "abcde", false),
            Triple(LyraCardHolderNameRule(), "", true),
            Triple(LyraCardHolderNameRule(), "Zoë O'Neil-Ångström Jr.", true),
            Triple(LyraCardHolderNameRule(), "J", false),
            Triple(LyraCardHolderNameRule(), "John3", false),
            Triple(LyraNonEmptyRule(), " ", true),
            Triple(LyraNonEmptyRule(), "", false),
        )
        for ((rule, text, valid) in cases) {
            // The message names the rule class and the input, so a failing case is found in the
            // list.
            assertEquals("${rule.javaClass.simpleName} \"$text\"", valid, rule.validate(text))
            assertEquals("copy of ${rule.javaClass.simpleName} \"$text\"", valid, rule.copyRule().validate(text))
        }
        // A field's validator: empty passes unless the field is required; otherwise every rule must pass
        val optional = Validator().apply { addRule(LyraMinLengthRule(3)) }
        val required = Validator().apply { addRule(LyraNonEmptyRule()); addRule(LyraMinLengthRule(3)) }
        // Optional: "" skips its rules and passes, "ab" is under three characters, "abc" passes.
        assertEquals(listOf(true, false, true), listOf("", "ab", "abc").map(optional::check))
        // Required: "" now fails the non-empty rule; the other two behave as above.
        assertEquals(listOf(false, false, true), listOf("", "ab", "abc").map(required::check))
    }
}
