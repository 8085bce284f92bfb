/*
 * Posted when a field's value turns invalid; source is the renderer of that field.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractValidationFieldEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class InvalidFieldEvent internal constructor(source: AbstractRenderer) : AbstractValidationFieldEvent(source)
