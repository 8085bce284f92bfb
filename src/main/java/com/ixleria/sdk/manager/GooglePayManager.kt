/*
 * Builds the Google Pay API JSON requests for card payments and creates the PaymentsClient that
 * sends them. GooglePayManager keeps the request pieces as mutable JSON fields. The constructor
 * fixes the API version and the auth methods. The caller must set the gateway tokenization, the
 * card networks and the merchant name before asking for requests, since unset fields stay empty.
 * isReadyToPayRequest and getPaymentDataRequest each copy the base request and attach a freshly
 * built card method, so repeated calls don't pile keys onto shared state.
 */
package com.ixleria.sdk.manager

import android.content.Context
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.ixleria.sdk.util.CurrencyUtil
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

val SUPPORTED_NETWORKS_BY_GOOGLE = arrayListOf( "AMEX", "DISCOVER", "INTERAC", "JCB", "MASTERCARD", "VISA")
val SUPPORTED_METHODS = listOf("PAN_ONLY", "CRYPTOGRAM_3DS")

/**
 * Only the exact string "TEST" selects the test environment; any other value, including "test",
 * selects production.
 */
fun createPaymentsClient(context: Context, paymentMode: String): PaymentsClient {
    val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(
        if (paymentMode == "TEST") { WalletConstants.ENVIRONMENT_TEST } else WalletConstants.ENVIRONMENT_PRODUCTION
    ).build()
    return Wallet.getPaymentsClient(context, walletOptions)
}

class GooglePayManager {
    private var baseRequest = JSONObject()
    private var gatewayTokenizationSpecification = JSONObject()
    private var allowedCardNetwork = JSONArray()
    private var allowedCardAuthMethods = JSONArray()
    private var merchantInfo = JSONObject()

    init {
        setBaseRequest()
        setAllowedCardAuthMethods()
    }

    //////////
    // INIT //
    //////////
    // Base requests
    private fun setBaseRequest() {
        baseRequest = baseRequest.put("apiVersion", 2).put("apiVersionMinor", 0)
    }

    // Transaction specific param
    fun setGatewayTokenizationSpecification(gateway: String, gatewayMerchantId: String) {
        gatewayTokenizationSpecification = gatewayTokenizationSpecification.put("type", "PAYMENT_GATEWAY")
            .put(
                "parameters",
                JSONObject()
                    .put("gateway", gateway)
                    .put("gatewayMerchantId", gatewayMerchantId)
            )
    }

    /**
     * Filters the caller's list in place to the networks Google supports, so the argument itself
     * loses entries; for example [VISA, UNIONPAY, JCB] keeps [VISA, JCB].
     */
    fun setAllowedCardNetworks(allowedCardNetworks: ArrayList<String>) {
        allowedCardNetworks.retainAll(SUPPORTED_NETWORKS_BY_GOOGLE)
        this.allowedCardNetwork = JSONArray(allowedCardNetworks)
    }

    // Initialised from the const variables
    private fun setAllowedCardAuthMethods() {
        this.allowedCardAuthMethods = JSONArray(SUPPORTED_METHODS)
    }

    private fun baseCardPaymentMethod(): JSONObject {
        return JSONObject().put("type", "CARD")
            .put(
                "parameters", JSONObject()
                    .put("allowedAuthMethods", this.allowedCardAuthMethods)
                        .put("allowedCardNetworks", allowedCardNetwork)
                .put("billingAddressRequired",true)
            )
    }

    /**
     * Unlike isReadyToPayRequest, this adds the gateway tokenization specification;
     * baseCardPaymentMethod returns a new object on each call, so this put does not alter later
     * results.
     */
    val allowedPaymentMethods: JSONArray? get() = JSONArray().put(baseCardPaymentMethod().put("tokenizationSpecification", gatewayTokenizationSpecification))

    fun isReadyToPayRequest(): JSONObject? {
        return try {
            // Copying baseRequest through its string form keeps allowedPaymentMethods off the
            // shared base object that both request builders start from.
            JSONObject(baseRequest.toString()).put("allowedPaymentMethods", JSONArray().put(baseCardPaymentMethod()))
        } catch (e: JSONException) {
            null
        }
    }

    fun setMerchantInfo(merchantName: String){
        merchantInfo = merchantInfo.put("merchantName",merchantName)
    }

    /**
     * Locale.US is passed to the currency formatter whatever the device locale is; merchantInfo is
     * the shared object, so it carries whatever setMerchantInfo last stored.
     */
    fun getPaymentDataRequest(priceCents: Long, countryCode: String, currencyCode: String, shippingAddressRequired: Boolean): JSONObject =
        JSONObject(baseRequest.toString()).put("allowedPaymentMethods", allowedPaymentMethods)
            .put("transactionInfo", JSONObject().put("totalPrice", CurrencyUtil.formatCurrencyAmount(priceCents, currencyCode, Locale.US))
                .put("totalPriceStatus", "FINAL").put("countryCode",countryCode)
                .put("currencyCode",currencyCode)
            )
            .put("merchantInfo", this.merchantInfo)
            .put("shippingAddressRequired", shippingAddressRequired)
            .put("emailRequired", true)


}
