/*
 * Test-card outcomes, each tied to the drawable resource shown for it; fromName parses them from
 * camelCase names.
 */
package com.ixleria.sdk.model.testCard

import com.ixleria.sdk.R

enum class Status (var drawableId : Int) {
    ACCEPTED(R.drawable.payment_sdk_accepted),
    REFUSED(R.drawable.payment_sdk_refused),
    ACCEPTED_WITH_STRONG_AUTHENTICATION(R.drawable.payment_sdk_accepted_with_strong_authentication),
    REFUSED_WITH_STRONG_AUTHENTICATION(R.drawable.payment_sdk_refused_with_strong_authentication);

    companion object {
        /**
         * Matching is exact and case-sensitive, so any other name, such as "Accepted", throws an
         * IllegalArgumentException with no message.
         */
        fun fromName(name: String) = when (name) {
            "accepted" -> ACCEPTED
            "acceptedWithStrongAuthentication" -> ACCEPTED_WITH_STRONG_AUTHENTICATION
            "refusedWithStrongAuthentication" -> REFUSED_WITH_STRONG_AUTHENTICATION
            "refused" -> REFUSED
            else -> throw IllegalArgumentException()
        }
    }
}
