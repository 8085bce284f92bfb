/*
 * Mutable settings shared by process option types: three custom labels and the allowed payment
 * methods.
 */
package com.ixleria.sdk.model

import com.ixleria.sdk.model.enums.LyraPaymentMethods

interface IProcessOptions {
    var customPayButtonLabel: String
    var customHeaderLabel: String
    var customPopupLabel: String
    var paymentMethodType: LyraPaymentMethods
}
