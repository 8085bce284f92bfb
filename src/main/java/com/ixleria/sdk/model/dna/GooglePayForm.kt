/*
 * Holds gateway and merchant identifiers, an agreement id and a shipping-address flag for a wallet
 * form.
 */
package com.ixleria.sdk.model.dna

internal class GooglePayForm (
    var gateway: String,
    var gatewayMerchantId: String,
    var agreementUuid: String,
    var walletShippingAddress: Boolean
)
