/*
 * Posted when the installment list is set to the single payment or to no entry.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent

class WithoutInstallmentSelectedEvent : AbstractEvent()
