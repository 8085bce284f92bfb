/*
 * Base of the events that report a field's validity changing; source is the renderer of that
 * field. A subscriber to this type receives both ValidFieldEvent and InvalidFieldEvent.
 */
package com.ixleria.sdk.engine.paymentForm.event.core

import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

abstract class AbstractValidationFieldEvent internal constructor(
    internal val source: AbstractRenderer
) : AbstractEvent()
