/*
 * Fixed placeholder form values for test cards; the Amex security code has four digits, other
 * brands three.
 */
package com.ixleria.sdk.util

object TestCardDefaultValues {
  const val CARD_HOLDER_NAME_TEST_VALUE = "John Doe"
  const val CARD_HOLDER_MAIL_TEST_VALUE = "fake@example.com"
  const val IDENTITY_DOCUMENT_TYPE_TEST_VALUE = "CC"
  const val IDENTITY_DOCUMENT_NUMBER_TEST_VALUE = "12345678"
  const val SECURITY_CODE_AMEX_TEST_VALUE = "1234"
  const val SECURITY_CODE_TEST_VALUE = "123"
}
