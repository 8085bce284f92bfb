/*
 * Checks a merchant public key before use. It passes only as eight digits, a colon, then
 * testpublickey_ or publickey_ followed by at least one more character; anything else throws
 * INVALID_KEY.
 */
package com.ixleria.sdk.util

import com.ixleria.sdk.exception.LyraMobException
import java.util.regex.Pattern

object EnvironmentValidator {

    private fun isValidKey(key: String): Boolean {
        return key.isNotEmpty() &&
                (Pattern.matches("^\\d{8}:testpublickey_.+", key) || Pattern.matches("^\\d{8}:publickey_.+", key))
    }

    @Throws(LyraMobException::class)
    internal fun validatePublicKey(publicKey: String) {
        // Throws exception if the public key is not valid
        if (publicKey.isEmpty() || !isValidKey(publicKey)) {
            throw LyraMobException(LyraMobException.ErrorType.INVALID_KEY)
        }
    }
}
