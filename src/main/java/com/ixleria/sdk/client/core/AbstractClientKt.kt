/*
 * Defaults for AbstractClient's requests: the attempt bound, the connect timeout in milliseconds,
 * and the HTTP status that counts as a server timeout and is reported without a retry.
 */
@file:JvmName("AbstractClientKt")

package com.ixleria.sdk.client.core

import java.net.HttpURLConnection

internal const val DEFAULT_MAX_RETRY = 3

internal const val DEFAULT_TIMEOUT = 30000

internal const val SERVER_TIMEOUT_ERROR = HttpURLConnection.HTTP_GATEWAY_TIMEOUT
