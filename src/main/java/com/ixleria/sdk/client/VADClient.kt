/*
 * Sends payment-processing and Google Pay payload requests to a server through
 * AbstractClient.executeRequest and turns each JSON answer into calls on the caller's callback.
 * processPayment builds the body with constructPaymentRequest, adds the device user agent and
 * headers, and then its inner callback sorts the answer by the suffix of answer._type into
 * success, refusal, redirect, authentication or error paths. Redirect and authentication answers
 * store the ecsPaymentId in the VADConfig. getHttpHeaders then adds it as a header to later
 * requests built from that config. Refused answers are kept in previousAnswer, so a later PSP_099
 * or PSP_113 error can report them again, and every error path logs through traceError before
 * calling onError.
 */
package com.ixleria.sdk.client

import android.os.Build
import com.google.android.gms.wallet.PaymentData
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.client.core.AbstractClient
import com.ixleria.sdk.client.core.ClientCallback
import com.ixleria.sdk.client.core.GenericCallback
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.util.SdkLogger
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/*
 * JSON helper for VADClient: isNotEmpty tells whether an object holds at least one key.
 */
internal fun JSONObject.isNotEmpty(): Boolean = length() > 0

internal class VADClient(fakeConn: HttpURLConnection? = null) : AbstractClient(fakeConn) {
    /**
     * Last answer that ended in a refusal: either a web service error other than PSP_099/PSP_113,
     * or an UNPAID order. It starts as an empty object and lives as long as this client, so
     * successive processPayment calls share it.
     */
    private var previousAnswer = JSONObject()

    /**
     * Sends a process payment request and dispatches the server answer to the callback.
     *
     * @param payment
     * @param vadConfig
     * @param callback
     */
    fun processPayment(payment: Payment, vadConfig: VADConfig, callback: ClientCallback) {
        val processPaymentRequest = constructPaymentRequest(payment, vadConfig)
        val userAgent: String = constructUserAgent()
        val headers: MutableMap<String?, String?> =
            getHttpHeaders(userAgent, vadConfig)

        // The request goes to vadConfig.serverUrl. The anonymous callback only reshapes the
        // outcome and passes authentication, redirect, receipt and finally events through
        // unchanged.
        executeRequest(vadConfig.serverUrl, "POST", processPaymentRequest,
            headers, object: ClientCallback {
                override fun onAuthenticationRequired(instruction: String) {
                    callback.onAuthenticationRequired(instruction)
                }

                override fun onRedirectRequired(answer: String) {
                    callback.onRedirectRequired(answer)
                }

                override fun onReceiptRequired(response: String) {
                    callback.onReceiptRequired(response)
                }

                override fun onSuccess(
                    serverResponse: String,
                    httpStatus: Int,
                    ecsPaymentId: String
                ) {
                    // A missing mandatory field read with getJSONObject, getString or getJSONArray
                    // throws JSONException, which the first catch reports as
                    // INVALID_SERVER_RESPONSE. Any other runtime failure, such as a failed cast,
                    // ends as UNEXPECTED_ERROR.
                    try {
                        val serverResponseObj = JSONObject(serverResponse);
                        val answerObj = serverResponseObj.getJSONObject("answer")
                        val answerType = answerObj.getString("_type")

                        // Types are matched by suffix only, so any prefix before WebServiceError,
                        // ProcessPaymentAnswer, RedirectRequest or AuthenticationResponseData is
                        // accepted.
                        if (answerType.endsWith("WebServiceError")) {
                            // optString gives an empty string when errorCode is absent. Such an
                            // answer takes this branch, the getString below throws, and the result
                            // is INVALID_SERVER_RESPONSE.
                            if ((answerObj.optString("errorCode") != "PSP_099") && (answerObj.optString("errorCode") != "PSP_113")) {

                                val exception =
                                    LyraException(answerObj.getString("errorCode"), answerObj.optString("errorMessage"),
                                        answerObj.optString("detailedErrorCode"), answerObj.optString("detailedErrorMessage"))

                                // Kept so that a following PSP_099 or PSP_113 answer can report
                                // this refusal again.
                                previousAnswer = answerObj;
                                callback.onError(
                                    exception,
                                    answerObj.toString()
                                )
                            } else {
                                // For PSP_099 and PSP_113 the current answer is not reported and
                                // the stored previous answer is converted instead. modifyAnswer
                                // drops keys whose source is missing, so a previousAnswer without
                                // hash, hashAlgorithm and clientAnswer yields "{}". In that case
                                // the raw previousAnswer is sent, which is itself "{}" if nothing
                                // was stored yet.
                                val modifiedAnswer = modifyAnswer(previousAnswer).toString()
                                if (modifiedAnswer != JSONObject().toString()) {
                                    callback.onError( LyraMobException(
                                        LyraMobException.ErrorType.PAYMENT_REFUSED), modifiedAnswer)
                                } else {
                                    callback.onError( LyraMobException(
                                        LyraMobException.ErrorType.PAYMENT_REFUSED), previousAnswer.toString())
                                }
                            }
                        } else if (answerType.endsWith("ProcessPaymentAnswer")) {
                            val clientAnswer = answerObj.getJSONObject("clientAnswer")
                            val orderStatus = clientAnswer.getString("orderStatus")
                            // This is null when _reserved, receipt or display is absent. Only an
                            // explicit true sends the whole raw response to onReceiptRequired, and
                            // it is checked before orderStatus, so it applies even to an UNPAID
                            // order.
                            val displayReceipt: Boolean? =
                                serverResponseObj.optJSONObject("_reserved")?.optJSONObject("receipt")
                                    ?.optBoolean("display")
                            if (displayReceipt == true) {
                                callback.onReceiptRequired(
                                    serverResponse
                                )
                            } else {
                                // These three statuses count as success, and the caller receives
                                // the kr-* form built by modifyAnswer rather than the raw answer.
                                if (orderStatus == "RUNNING" || orderStatus == "PAID" || orderStatus == "PARTIALLY_PAID") {
                                    callback.onSuccess(
                                        modifyAnswer(answerObj).toString(),
                                        httpStatus,
                                        ecsPaymentId
                                    )
                                } else if (orderStatus == "UNPAID") {
                                    // Only the first transaction supplies the error codes. An
                                    // empty array makes get(0) throw JSONException, reported as
                                    // INVALID_SERVER_RESPONSE, and a non-object element fails the
                                    // cast and ends as UNEXPECTED_ERROR.
                                    val transactions = clientAnswer.getJSONArray("transactions")
                                    val transaction = transactions.get(0) as JSONObject
                                    previousAnswer = answerObj;

                                    val exception =
                                        LyraException(transaction.getString("errorCode"), transaction.optString("errorMessage"),
                                            transaction.optString("detailedErrorCode"), transaction.optString("detailedErrorMessage"))

                                    callback.onError(
                                        exception,
                                        answerObj.toString()
                                    )
                                } else {
                                    // Any other status, an empty string included, is logged with
                                    // the full response and reported as UNKNOWN_ORDER_STATUS.
                                    val lyraMobException =
                                        LyraMobException(
                                            LyraMobException.ErrorType.UNKNOWN_ORDER_STATUS,
                                            "unknown orderStatus '$orderStatus' on processPayment"
                                        )
                                    traceError(
                                        lyraMobException,
                                        vadConfig.serverUrl,
                                        vadConfig.shopName,
                                        serverResponse,
                                        httpStatus
                                    )


                                    callback.onError(
                                        lyraMobException,
                                        answerObj.toString()
                                    )
                                }
                            }
                        } else if (answerType.endsWith("RedirectRequest")) {
                            // Saving the id on the shared config makes getHttpHeaders send it as
                            // the ecsPaymentId header on the next request built from this
                            // VADConfig.
                            vadConfig.ecsPaymentId = ecsPaymentId
                            callback.onRedirectRequired(answerObj.toString())
                        } else if (answerType.endsWith("AuthenticationResponseData")) {
                            vadConfig.ecsPaymentId = ecsPaymentId
                            callback.onAuthenticationRequired(answerObj.toString())
                        } else {
                            // An unrecognised answer type is logged with the full response, and
                            // only the answer part is handed to the caller.
                            val lyraMobException =
                                LyraMobException(
                                    LyraMobException.ErrorType.INVALID_SERVER_RESPONSE,
                                    "answerType '$answerType' not recognized on processPayment"
                                )
                            traceError(
                                lyraMobException,
                                vadConfig.serverUrl,
                                vadConfig.shopName,
                                serverResponse,
                                httpStatus
                            )

                            callback.onError(
                                lyraMobException,
                                answerObj.toString()
                            )
                        }
                    } catch (exception: JSONException) {
                        val lyraMobException = LyraMobException(
                            LyraMobException.ErrorType.INVALID_SERVER_RESPONSE,
                            exception
                        )
                        traceError(
                            lyraMobException,
                            vadConfig.serverUrl,
                            vadConfig.shopName,
                            serverResponse,
                            httpStatus
                        )

                        // The unparsed server response is passed on unchanged because no answer
                        // object could be extracted from it.
                        callback.onError(lyraMobException, serverResponse)
                    } catch (exception: Exception) {
                        val lyraMobException = LyraMobException(
                            LyraMobException.ErrorType.UNEXPECTED_ERROR,
                            exception
                        )
                        traceError(
                            lyraMobException,
                            vadConfig.serverUrl,
                            vadConfig.shopName,
                            serverResponse,
                            httpStatus
                        )

                        callback.onError(lyraMobException, serverResponse)
                    }
                }

                override fun onError(
                    exception: LyraException,
                    serverResponse: String?,
                    httpStatus: Int?
                ) {

                    // Transport failures are normalised. A NO_SERVER_COMMUNICATION code, an
                    // IOException cause or a missing HTTP status all become a fresh
                    // NO_SERVER_COMMUNICATION exception, so the original exception is neither
                    // logged nor passed on. An error that has a status, for example a 500 reply,
                    // keeps its own exception.
                    if (exception.errorCode == LyraMobException.ErrorType.NO_SERVER_COMMUNICATION.errorCode ||
                        exception.cause is IOException ||
                        httpStatus == null) {
                        val networkException = LyraMobException(
                            LyraMobException.ErrorType.NO_SERVER_COMMUNICATION
                        )
                        traceError(
                            networkException,
                            vadConfig.serverUrl,
                            vadConfig.shopName,
                            serverResponse,
                            httpStatus
                        )
                        callback.onError(networkException, serverResponse)
                    } else {
                        traceError(exception, vadConfig.serverUrl, vadConfig.shopName, serverResponse, httpStatus);
                        callback.onError(exception, serverResponse)
                    }
                }

                override fun onFinally() {
                    callback.onFinally()
                }
            })
    }

    /**
     * Requests the payload information of a Google Pay payment.
     *
     * @param paymentData
     * @param vadConfig
     * @param agreementUUid
     * @param callback
     */
    fun getGooglePayloadInfos(
        paymentData: PaymentData,
        vadConfig: VADConfig,
        agreementUUid : String,
        callback: GenericCallback
    ) {
        // The Google Pay PaymentData is parsed from its JSON form and sent whole as payload, with
        // the fixed payload type GOOGLEPAY.
        val getPayloadInfosRequest = constructGetPayloadInfosParams(
            JSONObject(paymentData.toJson()),
            vadConfig.publicKey,
            "GOOGLEPAY",
            agreementUUid
        )

        val userAgent: String = constructUserAgent()
        val headers: MutableMap<String?, String?> =
            getHttpHeaders(userAgent, vadConfig)

        // Unlike processPayment, the answer is not inspected here. Success and errors are
        // forwarded as received, and errors are logged first.
        executeRequest(vadConfig.payloadInfosServerUrl, "POST", getPayloadInfosRequest,
            headers, object: GenericCallback {
                override fun onSuccess(
                    serverResponse: String,
                    httpStatus: Int,
                    ecsPaymentId: String
                ) {
                    callback.onSuccess(serverResponse, httpStatus, ecsPaymentId)
                }

                override fun onError(
                    exception: LyraException,
                    serverResponse: String?,
                    httpStatus: Int?
                ) {
                    traceError(exception, vadConfig.serverUrl, vadConfig.shopName, serverResponse, httpStatus);
                    callback.onError(exception, serverResponse)
                }

                override fun onFinally() {
                    callback.onFinally()
                }

            })
    }

    /**
     * Builds HTTP headers for a payment request.
     */
    private fun getHttpHeaders(userAgent: String, vadConfig: VADConfig): MutableMap<String?, String?> {
        val headers: MutableMap<String?, String?> = mutableMapOf(
            "User-Agent" to userAgent,
            "Content-type" to "application/json",
            "Origin" to vadConfig.domain
        )
        // Blank ids are left out, so the header appears only once vadConfig.ecsPaymentId holds a
        // value, for example after a redirect or authentication answer.
        if (vadConfig.ecsPaymentId.isNotBlank()) {
            headers["ecsPaymentId"] = vadConfig.ecsPaymentId
        }
        return headers
    }

    /**
     * Logs an error together with the request context.
     * @param exception
     */
    internal fun traceError(
        exception: LyraException,
        serverUrl: String? = "",
        shopName: String? = "",
        serverResponse: String? = "",
        httpStatus : Int? = -1
    ) {
        // Only values that carry information are logged: null or empty strings, and a status of
        // null or -1, are omitted. For instance, an empty serverUrl, shopName "shop", no response
        // and status 500 add {shopName=shop, httpStatusCode=500} to the message.
        val extrasMap = mutableMapOf<String, String?>()

        if (!serverUrl.isNullOrEmpty()) {
            extrasMap["serverUrl"] = serverUrl
        }
        if (!shopName.isNullOrEmpty()) {
            extrasMap["shopName"] = shopName
        }
        if (!serverResponse.isNullOrEmpty()) {
            // The response body is logged only in the form returned by SdkLogger.encodeToBase64.
            extrasMap["serverResponse"] = SdkLogger.encodeToBase64(serverResponse)
        }
        if (httpStatus != null && httpStatus != -1) {
            extrasMap["httpStatusCode"] = httpStatus.toString()
        }
        // The message is the exception's errorMessage, a space, and then the map's toString.
        SdkLogger.error(VADClient::class.java.toString(), exception.errorMessage+ " "+extrasMap, exception)
    }

    /**
     * Get device info as a JSON object with the fields
     * deviceName, os, osVersion, sdkVersion and isMobile.
     *
     * @return The user agent
     */
    private fun constructUserAgent(): String {
        val result = JSONObject()

        // Dots are removed and the remaining characters are listed, so release "12.1" becomes "[1,
        // 2, 1]" and "14" becomes "[1, 4]".
        var osVersion = ""
        if (Build.VERSION.RELEASE != null) {
            osVersion = Build.VERSION.RELEASE.replace(".", "").toList().toString()
        }

        var deviceName = ""
        if (Build.MANUFACTURER != null && Build.MODEL != null) {
            deviceName = Build.MANUFACTURER + " " + Build.MODEL
        }

        // sdkVersion holds the numeric API level, not the version sent in clientVersion.
        // processPayment and getGooglePayloadInfos send the resulting JSON string as the
        // User-Agent header.
        result
            .put("deviceName", deviceName)
            .put("os", "Android")
            .put("osVersion", osVersion)
            .put("sdkVersion", Build.VERSION.SDK_INT)
            .put("isMobile", true)

        return result.toString();
    }

    /**
     * Builds a full process payment HTTP request.
     *
     * @param payment [Payment]
     * @param vadConfig [VADConfig]
     */
    internal fun constructPaymentRequest(payment: Payment, vadConfig: VADConfig): JSONObject {
        val processPaymentRequest = JSONObject()

        processPaymentRequest.put("clientVersion", "Android - SDK - " + Lyra.getSDKVersion())
        // The language code of the default locale is upper-cased, so "fr" becomes "FR".
        processPaymentRequest.put("language", Locale.getDefault().language.uppercase(Locale.getDefault()))
        processPaymentRequest.put("publicKey", vadConfig.publicKey)
        processPaymentRequest.put("formToken", vadConfig.formToken)
        processPaymentRequest.put("wsUser", "Android - SDK")
        processPaymentRequest.put("device", vadConfig.deviceInfo)
        // Payment is handled as a JSON object. A GooglePay token is repackaged as a wallet
        // payload, and any other form is sent without its empty-string fields.
        val paymentCleaned : JSONObject = if (payment.opt("paymentMethodToken") == "GooglePay"){
            constructWalletPayload(payment);
        } else {
            cleanPaymentObjectForProcessPayment(payment);
        }
        processPaymentRequest.put("paymentForm", paymentCleaned)

        // When both results are present, instructionResult wins: redirectRequestData is put first
        // and then removed below, so at most one of the two is ever sent.
        if (vadConfig.redirectResult.isNotEmpty()) {
            processPaymentRequest.put("redirectRequestData", vadConfig.redirectResult)
        }

        if (vadConfig.instructionResult.isNotEmpty()) {
            processPaymentRequest.put("instructionResult", vadConfig.instructionResult)
            processPaymentRequest.remove("redirectRequestData")
        }

        return processPaymentRequest
    }

    /**
     * Removes pan, brand, paymentMethodToken and paymentMethodValue from the passed Payment
     * itself, then copies its remaining non-empty fields into the paymentMethodValue object, or
     * into a new one when that is absent. For example, {brand:"X", paymentMethodToken:"GooglePay",
     * paymentMethodValue:{a:1}, b:"", c:2} gives walletPayload "{"a":1,"c":2}" with brand
     * GOOGLEPAY.
     */
    private fun constructWalletPayload(googleToken: Payment): JSONObject {
        val walletPayload = JSONObject()
        val googlePayData = googleToken.optJSONObject("paymentMethodValue") ?: JSONObject()

        arrayOf("pan", "brand", "paymentMethodToken", "paymentMethodValue").forEach {
            googleToken.remove(it)
        }

        googleToken.keys().forEach { k ->
            if ("" != googleToken.get(k)) {
                googlePayData.put(k, googleToken.get(k))
            }
        }
        // The wallet data is stored as a JSON string, not as a nested object.
        walletPayload.put("walletPayload", googlePayData.toString())
        walletPayload.put("brand", "GOOGLEPAY")
        return walletPayload
    }

    private fun constructGetPayloadInfosParams(
        paymentData: JSONObject,
        publicKey: String,
        payloadType: String,
        agreementUUid : String
    ): JSONObject {
        // Builds the getGooglePayloadInfos body from the public key, the payload, the payload type
        // and the agreement UUID, under the key agreementUuid.
        val processGetPayloadInfosRequest = JSONObject()
        processGetPayloadInfosRequest.put("publicKey", publicKey)
        processGetPayloadInfosRequest.put("payload", paymentData)
        processGetPayloadInfosRequest.put("payloadType", payloadType)
        processGetPayloadInfosRequest.put("agreementUuid", agreementUUid)
        return processGetPayloadInfosRequest
    }

    /**
     * Remove properties without value on paymentForm
     *
     */
    private fun cleanPaymentObjectForProcessPayment(payment: Payment): Payment {
        // Copies into a new Payment, so the caller's object is left untouched. Only values equal
        // to the empty string are dropped, while JSONObject.NULL or 0 stay.
        val paymentCleaned = Payment()

        payment.keys().forEach { k ->
            if ("" != payment.get(k)) {
                paymentCleaned.put(k, payment.get(k))
            }
        }

        // installmentNumber is also dropped when it is the string "-1", while an integer -1 does
        // not equal that string and is kept.
        if (paymentCleaned.opt("installmentNumber") == "-1") {
            paymentCleaned.remove("installmentNumber")
        }

        return paymentCleaned
    }

    companion object {

        /**
         * Converts a server answer into the kr-* answer format.
         * @param answer
         * @return JSONObject
         */
        fun modifyAnswer(answer: JSONObject): JSONObject {
            // Missing sources are not stored, because put with a null value removes the key. An
            // answer with none of hash, hashAlgorithm or clientAnswer therefore converts to "{}",
            // which processPayment tests for. A clientAnswer that is not a JSON object makes the
            // cast below throw ClassCastException.
            val answerReturned = JSONObject()
            answerReturned.put("kr-hash", answer.opt("hash"))
            answerReturned.put("kr-hash-algorithm",answer.opt("hashAlgorithm"))
            answerReturned.put("kr-answer-type",(answer.opt("clientAnswer") as JSONObject?)?.opt("_type"))
            // kr-answer holds clientAnswer serialised as a string, while kr-answer-type copies its
            // _type field.
            answerReturned.put("kr-answer",answer.opt("clientAnswer")?.toString())

            return answerReturned
        }
    }
}
