/*
 * Hooks a Binder applies to a field's input. transform turns the typed text into the stored
 * value; shouldReset and onReset let a field ask for the form to be reset. Every hook has a
 * default: the text is stored without its spaces (the PAN binder keeps this one, so a formatted
 * "4111 1111 ..." is stored as digits, which the BIN lookups read), no reset is asked for, and
 * onReset does nothing.
 */
package com.ixleria.sdk.engine.paymentForm

interface BinderMethod {

    fun transform(value: String): String = value.replace(" ", "")

    fun shouldReset(): Boolean = false

    fun onReset() {
        // Nothing to reset by default
    }
}
