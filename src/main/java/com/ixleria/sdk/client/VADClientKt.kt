/*
 * JSON helper for VADClient: isNotEmpty tells whether an object holds at least one key.
 */
@file:JvmName("VADClientKt")

package com.ixleria.sdk.client

import org.json.JSONObject

internal fun JSONObject.isNotEmpty(): Boolean = length() > 0
