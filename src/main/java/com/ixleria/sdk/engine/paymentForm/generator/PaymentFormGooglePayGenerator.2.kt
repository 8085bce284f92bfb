/*
 * Defines a masked PAN prefix: three hidden four-character groups, each followed by a space.
 */
package com.ixleria.sdk.engine.paymentForm.generator

val DEFAULT_PAN_VALUE_PREFIX = "•••• •••• •••• "
