/*
 * Checks a card holder name: empty text passes, and any other text must match
 * CARD_HOLDER_NAME_PATTERN. copyRule returns a new, stateless instance.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

import java.util.regex.Pattern

/**
 * Lyra card holder name rule
 *
 * @constructor Create empty Lyra card holderName rule
 */
internal class LyraCardHolderNameRule : BaseRule {

  override fun validate(text: String): Boolean {
      // Empty text is accepted here, so this rule does not make the field required.
      if (text =="") return true
      return CARD_HOLDER_NAME_PATTERN.matcher(text).matches()
  }


  override fun copyRule(): BaseRule {
      return LyraCardHolderNameRule()
  }

}

/**
 * Regex pattern used to control data on name and surname
 */
val CARD_HOLDER_NAME_PATTERN: Pattern = Pattern.compile(
    "^" +
            "[\\p{L}" +
            "\\s" +
            "\\-" +
            "'." +
            "]" +
            "{2,}$"
)
