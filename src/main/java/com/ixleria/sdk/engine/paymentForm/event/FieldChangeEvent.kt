/*
 * Posted when a field's value has been entered and accepted; source is the renderer of that field.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class FieldChangeEvent internal constructor(internal val source: AbstractRenderer) : AbstractEvent()
