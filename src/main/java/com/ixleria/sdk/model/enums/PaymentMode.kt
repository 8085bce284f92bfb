/*
 * Whether payments run in test or production mode.
 */
package com.ixleria.sdk.model.enums

enum class PaymentMode {
    TEST,
    PRODUCTION
}
