/*
 * Combines text rules so that a field passes only when every rule accepts it, with empty input
 * accepted by default.
 */
package com.ixleria.sdk.engine.paymentForm.rule.core

import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule

class Validator {

    var rulesList: ArrayList<BaseRule> = arrayListOf()

    /**
     * If the text is empty and no LyraNonEmptyRule is present, the result is true without running
     * any rule. Otherwise rules run in insertion order and the first rejection returns false. For
     * example, "" checked against only a length rule passes, but "" with a LyraNonEmptyRule added
     * runs every rule. An empty rulesList accepts any text.
     */
    fun check(text: String): Boolean {
        val nonEmptyRules = rulesList.filterIsInstance<LyraNonEmptyRule>()
        // If the field is empty and there is no non-empty rule, it is valid
        if (text.isEmpty() && nonEmptyRules.isEmpty()) return true

        rulesList.forEach { rule -> if (!rule.validate(text)) return false }
        return true
    }

    fun addRule(rule: BaseRule) {
        rulesList.add(rule)
    }
}
