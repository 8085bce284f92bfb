/*
 * Payment method choices with fixed integer codes, where ALL is zero.
 */
package com.ixleria.sdk.model.enums

enum class LyraPaymentMethods(val value: Int) {
    ALL(0),
    CARD(1),
    GOOGLE_PAY(2)
}
