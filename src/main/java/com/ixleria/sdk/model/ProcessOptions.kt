package com.ixleria.sdk.model

import com.ixleria.sdk.model.enums.LyraPaymentMethods

/**
 * Payment process options.
 */
data class ProcessOptions(
    /**
     * The custom pay button label.
     */
    override var customPayButtonLabel: String = "",
    /**
     * The custom header label.
     */
    override var customHeaderLabel: String = "",
    /**
     * The custom popup label.
     */
    override var customPopupLabel: String = "",
    /**
     * The payment method type.
     */
    override var paymentMethodType: LyraPaymentMethods = LyraPaymentMethods.ALL
) : IProcessOptions
