/*
 * Start and stop markers for the state of payment processing.
 */
package com.ixleria.sdk.model.enums

internal enum class ProcessPaymentStatus {
    START,
    STOP
}
