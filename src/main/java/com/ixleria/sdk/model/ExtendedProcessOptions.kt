/*
 * Process options that add NFC and card-scanning switches to the shared label and payment-method
 * settings; every field has a default, with empty labels and ALL methods.
 */
package com.ixleria.sdk.model

import com.ixleria.sdk.model.enums.LyraPaymentMethods

data class ExtendedProcessOptions(
    override var customPayButtonLabel: String = "",
    override var customHeaderLabel: String = "",
    override var customPopupLabel: String = "",
    override var paymentMethodType: LyraPaymentMethods = LyraPaymentMethods.ALL,
    var nfcEnabled: Boolean = false,
    var cardScanningEnabled: Boolean = false
): IProcessOptions
