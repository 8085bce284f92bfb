/*
 * Rejects text longer than maxLength; copyRule keeps the same bound.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Lyra max length rule
 *
 * @constructor Create Lyra max length rule
 */
internal class LyraMaxLengthRule(val maxLength: Int) : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraMaxLengthRule(maxLength)
    }

    /**
     * The bound is inclusive: with maxLength 3, "abc" passes and "abcd" fails.
     */
    override fun validate(text: String): Boolean {
        return text.length <= maxLength
    }

}
