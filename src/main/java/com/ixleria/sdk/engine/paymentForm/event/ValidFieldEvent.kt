/*
 * Posted when a field's value turns valid; source is the renderer of that field.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractValidationFieldEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class ValidFieldEvent internal constructor(source: AbstractRenderer) : AbstractValidationFieldEvent(source)
