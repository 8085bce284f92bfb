/*
 * Rejects only the empty string; copyRule returns a new instance.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Lyra non empty rule
 *
 * @constructor Create empty Lyra non empty rule
 */
internal class LyraNonEmptyRule : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraNonEmptyRule()
    }

    /**
     * Whitespace counts as content, so " " passes while "" fails.
     */
    override fun validate(text: String): Boolean {
        return text.isNotEmpty()
    }

}
