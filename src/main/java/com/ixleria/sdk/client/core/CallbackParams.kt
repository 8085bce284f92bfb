/*
 * Carries one request outcome from the background handler to the callback dispatch, and
 * ecsPaymentId is set only on success.
 */
package com.ixleria.sdk.client.core

import com.ixleria.sdk.exception.LyraException

internal class CallbackParams(
    val isError: Boolean,
    val exception: LyraException?,
    val content: String?,
    val httpStatus: Int?,
    val ecsPaymentId: String = ""
)
