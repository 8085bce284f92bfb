/*
 * Posted when a field gains or loses focus; source is the renderer of that field.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class FieldFocusEvent internal constructor(internal val source: AbstractRenderer) : AbstractEvent()
