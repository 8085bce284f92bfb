/*
 * Contract for one text check that can also produce a copy of itself.
 */
package com.ixleria.sdk.engine.paymentForm.rule.core

interface BaseRule {
    fun validate(text: String): Boolean
    fun copyRule(): BaseRule
}
