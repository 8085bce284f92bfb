/*
 * Contract for brand detectors; removeSpaces strips all whitespace, so "4970 1000" becomes
 * "49701000".
 */
package com.ixleria.sdk.engine.paymentForm.detector

import com.ixleria.sdk.model.Brand

interface BrandDetector {
    fun detect(panNumber: String, forceLocal: Boolean = false): List<Brand>

    fun removeSpaces(value: String) : String = value.replace("\\s".toRegex(), "")
}
