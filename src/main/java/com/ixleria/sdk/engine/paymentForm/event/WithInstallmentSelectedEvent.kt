/*
 * Posted when the installment list is set to an entry with installments.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent

class WithInstallmentSelectedEvent : AbstractEvent()
