/*
 * Rejects text shorter than minLength; copyRule keeps the same bound.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Lyra min length rule
 *
 * @constructor Create Lyra min length rule
 */
internal class LyraMinLengthRule(val minLength: Int) : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraMinLengthRule(minLength)
    }

    /**
     * The bound is inclusive: with minLength 2, "ab" passes and "a" fails.
     */
    override fun validate(text: String): Boolean {
        return text.length >= minLength
    }

}
