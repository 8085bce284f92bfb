/*
 * Common base of the payment-form events posted on the EventBus.
 */
package com.ixleria.sdk.engine.paymentForm.event.core

open class AbstractEvent
