/*
 * Sends every SDK log line through android.util.Log under one base tag, with an optional caller
 * tag appended in parentheses, so tag "Pay" logs as "SdkLogger(Pay)". It also offers a Base64
 * helper that returns URL-safe, unpadded, single-line text.
 */
package com.ixleria.sdk.util

import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets

internal object SdkLogger {
  private const val SDK_LOGGER = "SdkLogger"

  fun debug(message: String) {
    Log.d(SDK_LOGGER, message)
  }

  fun debug(tag: String, message: String) {
    Log.d("$SDK_LOGGER($tag)", message)
  }

  fun info(message: String) {
    Log.i(SDK_LOGGER, message)
  }

  fun info(tag: String, message: String) {
    Log.i("$SDK_LOGGER($tag)", message)
  }

  fun warning(message: String) {
    Log.w(SDK_LOGGER, message)
  }

  fun warning(tag: String, message: String) {
    Log.w("$SDK_LOGGER($tag)", message)
  }

  /**
   * To omit the message, pass throwable by name, because a second positional argument binds to
   * message.
   */
  fun warning(tag: String, message: String = "", throwable: Throwable) {
    Log.w("$SDK_LOGGER($tag)", message, throwable)
  }

  fun error(message: String) {
    Log.e(SDK_LOGGER, message)
  }

  fun error(tag: String, message: String) {
    Log.e("$SDK_LOGGER($tag)", message)
  }

  fun error(tag: String, message: String = "", throwable: Throwable) {
    Log.e("$SDK_LOGGER($tag)", message, throwable)
  }

  /**
   * Encode a string with Base64 URL Safe variant, removing line breaks and padding.
   */
  fun encodeToBase64(dataToEncode: String): String {
    // Base64.DEFAULT adds padding and line breaks, which the replacements below strip, so "hi"
    // encodes to "aGk=" with a line break and is returned as "aGk".
    var encodedData = Base64.encodeToString(dataToEncode.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
    // replace characters that are not URL safe
    encodedData = encodedData.replace("\\+".toRegex(), "-")
    encodedData = encodedData.replace("/".toRegex(), "_")
    // remove padding
    encodedData = encodedData.replace("=".toRegex(), "")
    // remove line breaks
    return encodedData.replace("\n", "")
  }
}
