/*
 * Sends an HTTP request with an optional JSON body on a background task and reports the outcome to
 * a GenericCallback. The public executeRequest supplies default retry and timeout values to the
 * private one. The private one's handler loops over attempts and turns each response or exception
 * into a CallbackParams, which DoAsync delivers. A 2xx response, a server timeout status or a
 * socket timeout ends the loop at once, while other statuses and other exceptions are retried.
 */
package com.ixleria.sdk.client.core

import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONObject

/*
 * Defaults for AbstractClient's requests: the attempt bound, the connect timeout in milliseconds,
 * and the HTTP status that counts as a server timeout and is reported without a retry.
 */
internal const val DEFAULT_MAX_RETRY = 3

internal const val DEFAULT_TIMEOUT = 30000

internal const val SERVER_TIMEOUT_ERROR = HttpURLConnection.HTTP_GATEWAY_TIMEOUT

/**
 * When fakeConn is non-null, every attempt reuses that connection instead of opening one from the
 * URL.
 */
abstract class AbstractClient(private val fakeConn: HttpURLConnection? = null) {

    private fun getPaymentSessionId(conn: HttpURLConnection): String {
        // A missing header becomes an empty string rather than null.
        return conn.getHeaderField("ecsPaymentId") ?: ""
    }


    private fun executeRequest(
        maxRetry: Int = DEFAULT_MAX_RETRY,
        timeout: Int = DEFAULT_TIMEOUT,
        url: String,
        httpMethod: String,
        payload: JSONObject?,
        headers: Map<String?, String?>?,
        callback: GenericCallback?
    ) {

        // Retry starts at 1 and the loop runs while it is below maxRetry, so a maxRetry of 3
        // allows two attempts.
        DoAsync(handler = {

            var retry = 1

            var content: String = ""

            lateinit var exception: LyraException
            var httpStatus = 0
            var conn: HttpURLConnection? = null


            while (retry < maxRetry) {
                try {
                    // This is reset on each attempt, so a thrown exception leaves the final status
                    // at 0. Content is not reset, so it keeps the last body read.
                    httpStatus = 0


                    conn = fakeConn ?: (URL(url).openConnection() as HttpURLConnection)

                    conn.requestMethod = httpMethod
                    conn.doInput = true
                    conn.doOutput = payload != null
                    // Connecting and each wait for the answer are bounded by timeout, in
                    // milliseconds.
                    conn.connectTimeout = timeout
                    conn.readTimeout = timeout
                    headers?.forEach { (key, value) -> conn.setRequestProperty(key, value) }

                    // The JSON body is written as UTF-8 before connect, which relies on doOutput
                    // being set above.
                    if (payload != null) {
                        val os: OutputStream = conn.outputStream
                        val writer = BufferedWriter(
                            OutputStreamWriter(os, "UTF-8")
                        )
                        writer.write(payload.toString())
                        writer.flush()
                        writer.close()
                        os.close()
                    }
                    conn.connect()

                    // the error body when the server sent one, otherwise the regular body; the
                    // status is read first, since the error body is known only after it
                    val stream = conn.responseCode.let { conn.errorStream ?: conn.inputStream }


                    // Any status from 200 through 299 counts as success and returns at once with
                    // the body, the status and the payment id.
                    if (conn.responseCode in HttpURLConnection.HTTP_OK..HttpURLConnection.HTTP_OK + 99) {
                        content = BufferedReader(InputStreamReader(stream)).use(BufferedReader::readText)
                        return@DoAsync CallbackParams(
                            isError = false,
                            exception = null,
                            content = content,
                            httpStatus = conn.responseCode,
                            ecsPaymentId = getPaymentSessionId(conn)
                        )
                    }

                    // Unlike other non-2xx statuses, a server timeout status is reported without
                    // retrying.
                    if (conn.responseCode == SERVER_TIMEOUT_ERROR) {
                        content = BufferedReader(InputStreamReader(stream)).use(BufferedReader::readText)
                        exception =
                            LyraMobException(
                                LyraMobException.ErrorType.SERVER_TIMEOUT_ERROR
                            )

                        return@DoAsync CallbackParams(
                            isError = true,
                            exception = exception,
                            content = content,
                            httpStatus = conn.responseCode
                        )

                    }

                    // Any other status is recorded and the loop retries. If the attempts run out,
                    // this body, status and exception become the reported error.
                    content = BufferedReader(InputStreamReader(stream)).use(BufferedReader::readText)

                    exception =
                        LyraMobException(
                            LyraMobException.ErrorType.INVALID_SERVER_RESPONSE
                        )

                    httpStatus = conn.responseCode
                    retry++

                } catch (e: SocketTimeoutException) {
                    // A socket timeout also ends the loop at once, with no content or status.
                    exception =
                        LyraMobException(LyraMobException.ErrorType.SERVER_TIMEOUT_ERROR, e)
                    return@DoAsync CallbackParams(
                        isError = true,
                        exception = exception,
                        content = null,
                        httpStatus = null
                    )
                } catch (e: Exception) {
                    // Other failures, such as I/O errors, are wrapped as NO_SERVER_COMMUNICATION
                    // with the cause and then retried.
                    exception =
                        LyraMobException(
                            LyraMobException.ErrorType.NO_SERVER_COMMUNICATION,
                            e
                        )
                    retry++

                } finally {
                    // This runs after every attempt, including the ones that return, so each
                    // connection is released.
                    conn?.disconnect()
                }
            }

            return@DoAsync CallbackParams(
                isError = true,
                exception = exception,
                content = content,
                httpStatus = httpStatus
            )

        }, callback = callback).execute()
    }

    /**
     * This is the overridable entry point, and it applies the default retry count and timeout.
     */
    open fun executeRequest(
        url: String,
        httpMethod: String,
        payload: JSONObject?,
        headers: Map<String?, String?>?,
        callback: GenericCallback?
    ) {
        this.executeRequest(
            maxRetry = DEFAULT_MAX_RETRY,
            timeout = DEFAULT_TIMEOUT,
            url = url,
            httpMethod = httpMethod,
            payload = payload,
            headers = headers,
            callback = callback
        )
    }
}
