/*
 * Mutable start-up settings; NFC and card scanning default off and theme defaults to -1.
 */
package com.ixleria.sdk.model

data class InitOptions(
    var nfcEnabled: Boolean = false,
    var cardScanningEnabled: Boolean = false,
    var theme: Int = -1
)
