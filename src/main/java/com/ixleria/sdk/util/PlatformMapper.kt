/*
 * Finds the https base URL of the payment platform a form token belongs to. The platform id is
 * the token's first two characters, and the URL for id XX is read from the JVM system property
 * com.ixleria.sdk.platform.XX. An id without a non-blank property is unknown and gives null.
 */
package com.ixleria.sdk.util

import com.ixleria.sdk.manager.dna.DNAGenerator

internal object PlatformMapper {

    private const val PLATFORM_PROPERTY_PREFIX = "com.ixleria.sdk.platform."

    /**
     * A trailing slash is dropped, since callers append "/" and the API path to the result.
     */
    fun getPlatform(formToken: String): String? {
        val platformId = DNAGenerator.extractPlatformID(formToken) ?: return null
        val url = System.getProperty(PLATFORM_PROPERTY_PREFIX + platformId)
        if (url.isNullOrBlank()) {
            SdkLogger.warning("Unknown platform $platformId")
            return null
        }
        return url.trim().trimEnd('/')
    }
}
