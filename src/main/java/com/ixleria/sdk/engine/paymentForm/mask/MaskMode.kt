/*
 * Lists the two card-number mask modes, default and Amex.
 */
package com.ixleria.sdk.engine.paymentForm.mask

internal enum class MaskMode {
    DEFAULT,
    AMEX
}
