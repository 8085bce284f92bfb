/*
 * Holds the settings for one payment session and derives from them the endpoints the SDK calls. At
 * construction the properties are set in declaration order. The platform host is looked up from
 * the form token and checked. It is then joined with the REST API version and, when present, the
 * session id to build the ProcessPayment and GetPayloadInfos URLs. Construction fails with a
 * LyraMobException if the host is unknown or not HTTPS. The JSON result fields and ecsPaymentId
 * hold per-attempt state that clean resets, while the flag and label getters read straight from
 * options.
 */
package com.ixleria.sdk.client.core

import com.ixleria.sdk.Lyra
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.ExtendedProcessOptions
import com.ixleria.sdk.model.enums.LyraPaymentMethods
import com.ixleria.sdk.util.PlatformMapper
import com.ixleria.sdk.util.SdkLogger
import org.json.JSONObject

internal class VADConfig(
    internal val publicKey: String,
    internal val formToken: String,
    internal val mode: String = "TEST",
    internal val apiRestVersion: String,
    internal var jSessionId: String,
    internal var shopName: String,
    internal var options: ExtendedProcessOptions = ExtendedProcessOptions()
) {
    internal var deviceInfo: JSONObject = JSONObject()
    internal var instructionResult: JSONObject = JSONObject()
    internal var redirectResult: JSONObject = JSONObject()
    internal var ecsPaymentId: String = ""
    /**
     * Computed once here, so later changes to jSessionId or domain don't rebuild this URL or
     * payloadInfosServerUrl.
     */
    internal var serverUrl: String = getServerUrl()
    internal var domain: String = getDomain()
    internal var payloadInfosServerUrl: String = getPayloadInfosServerUrl()
    val nfcEnabled: Boolean
        get() = options.nfcEnabled
    val scanEnabled: Boolean
        get() = options.cardScanningEnabled
    val customPayButtonLabel: String
        get() = options.customPayButtonLabel
    val customHeaderLabel: String
        get() = options.customHeaderLabel
    val customPopupLabel: String
        get() = options.customPopupLabel

    private fun getServerUrl(): String {
        val url = getDomain()
        val uri = "api-payment/###API_VERSION###/Charge/Public/ProcessPayment/2".replace("###API_VERSION###", apiRestVersion)
        var server = "$url/$uri"
        if(jSessionId.isNotEmpty()) {
            server += ";jsessionid=$jSessionId"
        }
        return server
    }

    private fun getPayloadInfosServerUrl(): String {
        val url = getDomain()
        val uri = "api-payment/###API_VERSION###/Charge/Public/GetPayloadInfos".replace("###API_VERSION###", apiRestVersion)
        var server = "$url/$uri"
        if(jSessionId.isNotEmpty()) {
            server += ";jsessionid=$jSessionId"
        }
       return server
    }

    /**
     * Each call repeats the lookup and both checks, so every URL getter can throw. The https test
     * ignores case.
     */
    private fun getDomain(): String {
        val domain = PlatformMapper.getPlatform(formToken)
        if(domain == null) {
            val exception = LyraMobException(
                LyraMobException.ErrorType.UNEXPECTED_ERROR,
                LyraMobException.DetailErrorType.DOMAIN_HOST_NOT_EXIST
            )
            SdkLogger.error(
                Lyra::class.java.toString(),
                LyraMobException.ErrorType.UNEXPECTED_ERROR.errorMessage,
                exception
            )
            throw exception
        }
        if(!domain.startsWith("https://", true)) {
            val exception = LyraMobException(
                LyraMobException.ErrorType.UNEXPECTED_ERROR,
                LyraMobException.DetailErrorType.DOMAIN_HOST_NOT_SECURE
            )
            SdkLogger.error(
                Lyra::class.java.toString(),
                LyraMobException.ErrorType.UNEXPECTED_ERROR.errorMessage,
                exception
            )
            throw exception
        }

        return domain
    }

    /**
     * Resets only the per-attempt results, while keys, URLs and options stay for the next attempt.
     */
    fun clean() {
        instructionResult = JSONObject()
        redirectResult = JSONObject()
        ecsPaymentId = ""
    }

    val methodPaymentType : LyraPaymentMethods
        get() = options.paymentMethodType

}
