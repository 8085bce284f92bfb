/*
 * Wraps a ProcessPaymentStatus in an AbstractEvent so that a payment-processing status can be
 * passed around as an event.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.model.enums.ProcessPaymentStatus

internal class ProcessPaymentEvent(val processPaymentStatus: ProcessPaymentStatus) : AbstractEvent()
