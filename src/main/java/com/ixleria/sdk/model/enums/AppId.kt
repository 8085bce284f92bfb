/*
 * Resolves a category JSON object's appId to an AppId value.
 */
package com.ixleria.sdk.model.enums

import org.json.JSONObject

enum class AppId {
    CARD
    ;
    internal companion object {
        /**
         * A missing or unrecognised appId also maps to CARD, so CARD is always the result.
         */
        fun fromCategoryJsonObject(categoryJsonObject: JSONObject) = when (categoryJsonObject.opt("appId") as? String) {
            "card" -> CARD
            else -> CARD
        }
    }
}
