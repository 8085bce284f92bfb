/*
 * Links one key of a Payment object to a form field. bind runs the input through the BinderMethod
 * before storing it under the key, and value reads it back as text.
 */
package com.ixleria.sdk.engine.paymentForm

import com.ixleria.sdk.model.Payment

internal class Binder (
    private val data: Payment,
    private val key: String,
    private val binderMethod: BinderMethod
) {

    // Without a transformation, values are stored as they are
    constructor(data: Payment, key: String) : this(data, key, object : BinderMethod {
        override fun transform(value: String): String {
            return value
        }
    })

    /**
     * An absent key reads as an empty string, not null.
     */
    val value: String
        get() = if (data.has(key)) data.get(key).toString() else ""

    fun bind(value: String) {
        data.put(
            key,
            binderMethod.transform(value)
        )
    }

    internal fun bindMethod(): BinderMethod = binderMethod
}
