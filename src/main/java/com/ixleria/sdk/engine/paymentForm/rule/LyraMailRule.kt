/*
 * Checks an email field: empty text passes, and anything else must fully match EMAIL_ADDRESS.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import android.util.Patterns.EMAIL_ADDRESS
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

/**
 * Lyra mail rule
 *
 * @constructor Create empty Lyra mail rule
 */
internal class LyraMailRule : BaseRule {

    override fun copyRule(): BaseRule {
        return LyraMailRule()
    }

    /**
     * Validate mail format
     *
     * @return true if text is empty or matches the mail pattern
     */
    override fun validate(text: String): Boolean {
        // Empty text is accepted here, so this rule does not make the field required.
        if (text == "") return true
        return EMAIL_ADDRESS.matcher(text).matches()
    }
}
