/*
 * JSON key names and status strings for test card data; CARDS names both the root array of brands
 * and each brand's own array of cards.
 */
package com.ixleria.sdk.manager.testCard

internal object TestCardConstant {
    internal const val CARDS = "cards"
    internal const val BRAND = "brand"
    internal const val STATUS = "status"
    internal const val REFUSED = "refused"
    internal const val ACCEPTED = "accepted"
    internal const val REFUSED_WITH_STRONG_AUTHENTIFICATION = "refusedWithStrongAuthentication"
    internal const val ACCEPTED_WITH_STRONG_AUTHENTIFICATION = "acceptedWithStrongAuthentication"
}
