/*
 * Posted when the user picks a brand in the brand choice spinner; source is the card number renderer.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer

class BrandSelectionEvent internal constructor(internal val source: AbstractRenderer) : AbstractEvent()
