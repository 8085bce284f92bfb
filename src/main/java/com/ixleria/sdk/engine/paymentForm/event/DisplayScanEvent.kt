/*
 * Posted when the user taps the card scan choice under the card number.
 */
package com.ixleria.sdk.engine.paymentForm.event

import com.ixleria.sdk.engine.paymentForm.event.core.AbstractEvent

class DisplayScanEvent : AbstractEvent()
