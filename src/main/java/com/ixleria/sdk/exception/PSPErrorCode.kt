/*
 * Named error-code strings, held as compile-time constants for comparing against error codes.
 */
package com.ixleria.sdk.exception

object PSPErrorCode {
    const val BAD_PARAMETER = "PSP_002"

    const val DOUBLE_SUBMIT = "PSP_113"

    const val NOT_SUPPORTED_CARD = "PSP_610"

    const val MAX_TRIES = "PSP_099"

    const val PAYMENT_FORM_EXPIRED = "PSP_108"
}
