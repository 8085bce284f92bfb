/*
 * Posted when an installment choice names the brand to send with the payment; "DEFAULT" falls
 * back to the card's own brand.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent

class InstallmentSelectedEvent(val brand: String) : AbstractEvent()
