/*
 * Resolves the configured API server name into the Platform it belongs to, FR or WORLD. A fixed
 * lookup table is the only source of the mapping, and getPlatformUrlByAPIServerName is its single
 * entry point.
 */
package com.ixleria.sdk.model.enums

import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.util.SdkLogger

internal object Domain {

    /**
     * Keys must match the caller's string exactly, including case and path, so a listed host with
     * a trailing slash is not found. The TEST and DEFAULT keys resolve to FR like any other entry.
     */
    private val domainMap: Map<String, Platform> = mapOf(
        "https://payzen-inte01.lyra-labs.fr" to Platform.FR,
        "https://payzen-inte02.lyra-labs.fr" to Platform.FR,
        "https://payzen-inte03.lyra-labs.fr" to Platform.FR,
        "https://payzen-q05.lyra-labs.fr/api-payment" to Platform.FR,
        "https://payzen-q09.lyra-labs.fr/api-payment" to Platform.FR,
        "https://payzen-q11.lyra-labs.fr/api-payment" to Platform.FR,

        "https://payzen.pvf.lyra-network.com" to Platform.FR,
        "https://api.payzen.eu" to Platform.FR,

        "https://api.payzen.lat" to Platform.WORLD,

        "https://api.payzen.com.br" to Platform.WORLD,

        "https://api-sogecommerce.societegenerale.eu" to Platform.FR,

        "https://api.ixleria.com" to Platform.FR,

        "https://ecomm.firstdatacorp.com.br" to Platform.WORLD,

        "https://api-clicandpay.groupecdn.fr" to Platform.FR,

        "https://e-paiement-securite-bici.com" to Platform.FR,

        "https://secure.cobroinmediato.tech" to Platform.WORLD,

        "https://api.systempay.fr" to Platform.FR,
        "https://api.micuentaweb.pe" to Platform.WORLD,

        "https://secure.payzen.co.in" to Platform.WORLD,
        "https://api.in.ixleria.com" to Platform.WORLD,

        "https://epaync.nc" to Platform.FR,
        "https://api.scelliuspaiement.labanquepostale.fr" to Platform.FR,
        "https://api.secure.osb.pf" to Platform.FR,
        "https://api.gateway.monetico-retail.com" to Platform.FR,
        "https://api.globalpayredeban.com" to Platform.WORLD,

        "TEST" to Platform.FR,
        "DEFAULT" to Platform.FR
    )

    /**
     * Blank input, whether empty or whitespace only, falls back to FR. A listed name returns its
     * mapped platform. Any other name is logged as a warning and then rejected with
     * UNKNOWN_API_SERVER_NAME.
     */
    @Throws(LyraMobException::class)
    fun getPlatformUrlByAPIServerName(apiServerName: String): Platform {
        var platform: Platform

        if (apiServerName.isNotBlank()) {
            if ( domainMap.containsKey(apiServerName) ) {
                // The non-null assertion holds because containsKey was checked just above and
                // every mapped value is a Platform.
                platform = domainMap[apiServerName]!!
            } else {
                SdkLogger.warning("Unknown domain $apiServerName")
                throw LyraMobException(LyraMobException.ErrorType.UNKNOWN_API_SERVER_NAME)
            }
        } else {
            platform = Platform.FR
        }

        return platform
    }
}
