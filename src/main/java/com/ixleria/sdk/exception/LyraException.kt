/*
 * Base unchecked error that carries a code, a message, optional detail fields, a technical flag
 * and an optional response.
 */
package com.ixleria.sdk.exception

import com.ixleria.sdk.callback.LyraResponse

/**
 * errorMessage is also passed to RuntimeException, so message returns it. technicalError defaults
 * to true but is nullable.
 */
open class LyraException(
    var errorCode: String,
    var errorMessage: String = "",
    var detailErrorCode: String = "",
    var detailErrorMessage: String = "",
    cause: Throwable? = null,
    var technicalError: Boolean? = true,
    var lyraResponse: LyraResponse? = null
) : RuntimeException(errorMessage, cause)
