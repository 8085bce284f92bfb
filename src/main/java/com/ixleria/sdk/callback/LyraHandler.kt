/*
 * Callback through which a payment reports its end to the caller: onSuccess with the server's
 * response, or onError with the exception and, when the server sent one, its response.
 */
package com.ixleria.sdk.callback

import com.ixleria.sdk.exception.LyraException

interface LyraHandler {

    fun onSuccess(lyraResponse: LyraResponse)

    /**
     * lyraResponse is null when no server answer is attached to the error.
     */
    fun onError(lyraException: LyraException, lyraResponse: LyraResponse? = null)
}
