/*
 * Posted when the brand detected from the card number changes; DEFAULT means no brand was
 * recognised.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.model.Brand

class CardDetectedEvent(val brand: Brand) : AbstractEvent()
