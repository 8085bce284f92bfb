/*
 * Asks the form to move the focus to the field after source, the renderer that is done.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class NextFocusEvent internal constructor(internal val source: AbstractRenderer) : AbstractEvent()
