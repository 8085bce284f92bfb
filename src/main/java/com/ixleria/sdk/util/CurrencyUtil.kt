/*
 * Formats amounts held in a currency's minor units, using a table of fraction digits per currency
 * code with a default of 2 for unknown codes.
 */
package com.ixleria.sdk.util

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.pow

internal object CurrencyUtil {
  private val CURRENCIES =
    mapOf(
      "AED" to 2,
      "ARS" to 2,
      "AUD" to 2,
      "AZN" to 2,
      "BGN" to 2,
      "BHD" to 3,
      "BRL" to 2,
      "BTN" to 2,
      "CAD" to 2,
      "CHF" to 2,
      "CLP" to 0,
      "CNY" to 2,
      "COP" to 2,
      "CZK" to 2,
      "DKK" to 2,
      "EGP" to 2,
      "EKK" to 2,
      "EUR" to 2,
      "FRF" to 2,
      "GBP" to 2,
      "GNF" to 0,
      "HKD" to 2,
      "HRK" to 2,
      "HUF" to 2,
      "IDR" to 2,
      "ILS" to 2,
      "INR" to 2,
      "JOD" to 3,
      "JPY" to 0,
      "KHR" to 2,
      "KRW" to 0,
      "KWD" to 3,
      "LKR" to 2,
      "LTL" to 2,
      "LVL" to 2,
      "MAD" to 2,
      "MXN" to 2,
      "MYR" to 2,
      "NPR" to 2,
      "NOK" to 2,
      "NZD" to 2,
      "OMR" to 3,
      "PEN" to 2,
      "PHP" to 2,
      "PLN" to 2,
      "QAR" to 2,
      "RON" to 2,
      "RUB" to 2,
      "SAR" to 2,
      "SEK" to 2,
      "SGD" to 2,
      "SYP" to 2,
      "THB" to 2,
      "TND" to 3,
      "TRY" to 2,
      "TWD" to 2,
      "USD" to 2,
      "UYI" to 0,
      "UYU" to 2,
      "VUV" to 0,
      "XOF" to 0,
      "XPF" to 0,
      "ZAR" to 2,
    )

  private const val DEFAULT_FRACTION_DIGITS = 2

  /**
   * An unrecognised code logs a warning on every call and is then formatted with two decimals.
   */
  fun getFractionDigits(currency: String): Int {
    return CURRENCIES[currency] ?: run {
      SdkLogger.warning(
        CurrencyUtil::class.java.toString(),
        "The currency $currency doesn't exist. Use fraction digits to 2 (default value)",
      )
      DEFAULT_FRACTION_DIGITS
    }
  }

  fun formatCurrencyAmount(
    amount: Long,
    currencyCode: String,
    locale: Locale,
  ): String {
    var pattern = "###,###,###,###,##0"
    val decimalSize = getFractionDigits(currencyCode)
    if (decimalSize > 0) {
      // For BHD, with 3 digits, the pattern becomes ###,###,###,###,##0.000. Zero-digit currencies
      // get no decimal part.
      pattern = "$pattern.${"0".repeat(decimalSize)}"
    }
    val dec = DecimalFormat(pattern, DecimalFormatSymbols(locale))
    // Dividing by 10^digits converts minor units to the whole amount. USD 123456 becomes 1234.56,
    // printed as 1,234.56 with English symbols, while JPY 1500 is divided by 1 and printed as
    // 1,500. The locale supplies only the separators.
    return dec.format(amount / 10.0.pow(decimalSize))
  }
}
