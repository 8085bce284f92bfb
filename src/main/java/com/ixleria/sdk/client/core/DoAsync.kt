/*
 * Runs a handler that returns CallbackParams on an AsyncTask background thread. Back on the main
 * thread, it routes the result to onError or onSuccess and then calls onFinally, but only when a
 * callback is set.
 */
package com.ixleria.sdk.client.core

import android.os.AsyncTask

internal class DoAsync(
    val handler: () -> CallbackParams,
    val callback: GenericCallback?
) :
    AsyncTask<Void, Void, CallbackParams>() {

    @Deprecated("Deprecated in Java")
    override fun doInBackground(vararg params: Void?): CallbackParams {
        return handler()
    }

    @Deprecated("Deprecated in Java")
    override fun onPostExecute(result: CallbackParams) {
        super.onPostExecute(result)

        if (callback != null) {
            if (result.isError) {
                // Error results must carry an exception, and success results must carry content
                // and a status, or the non-null assertions throw.
                callback.onError(result.exception!!, result.content, result.httpStatus)
            } else {
                callback.onSuccess(result.content!!, result.httpStatus!!, result.ecsPaymentId)
            }
            callback.onFinally()
        }
    }
}
