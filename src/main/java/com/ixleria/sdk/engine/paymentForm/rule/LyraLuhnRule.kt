/*
 * Checks a card number with the Luhn checksum after removing spaces. digits converts each
 * character, addends doubles every second digit counting from the right, and checksum sums them.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Lyra luhn rule
 *
 * @constructor Create empty Lyra luhn rule
 */
internal class LyraLuhnRule : BaseRule {

    /**
     * Validate luhn algorithm
     */
    private fun isValid(input: String): Boolean {

        // Only spaces are removed, so grouped input like "4111 1111" is checked as continuous
        // digits.
        val value = input.replace(" ","")

        return (checksum(value) % 10 == 0)
    }

    /**
     * Checksum
     */
    private fun checksum(input: String): Int {
        return addends(input).sum()
    }

    /**
     * Addends
     */
    private fun addends(input: String): List<Int> {
        // input.length - i is the position from the right, starting at 1; odd positions keep the
        // digit and even ones are doubled. For "18", the 1 doubles to 2 and the 8 stays, giving
        // 10, which passes.
        return digits(input)
                .mapIndexed { i, n -> when {
                    (input.length - i + 1) % 2 == 0 -> n
                    // A doubled value of 10 to 18 becomes its digit sum, so 7 gives 14 - 9 = 5.
                    n >= 5 -> n * 2 - 9
                    else -> n * 2
                } }
    }

    /**
     * Digits
     */
    private fun digits(input: String): List<Int> {
        return input.map(Character::getNumericValue)
    }

    override fun copyRule(): BaseRule {
        return LyraLuhnRule()
    }

    override fun validate(text: String): Boolean {
        return isValid(text)
    }

}
