/*
 * A JSON object that is also Serializable; brand reads its "brand" key and throws when the key is
 * absent.
 */
package com.ixleria.sdk.model

import java.io.Serializable
import org.json.JSONObject

class Payment: JSONObject(), Serializable {

    internal val brand: Any
        get() = get("brand")
}
