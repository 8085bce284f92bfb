/*
 * Parses a raw JSON string at construction and exposes it as a JSONObject.
 */
package com.ixleria.sdk.callback

import org.json.JSONObject

class LyraResponse(private val data: String) : JSONObject(data)
