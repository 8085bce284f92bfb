/*
 * Groups card names and fields under a name and app id, with no duplicate check on either list.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.enums.AppId

internal class Category(internal val name: String, val appId : AppId) {
    internal val cardList = mutableListOf<String>()
    internal val fieldList = mutableListOf<Field>()

    internal fun addCard(card: String) {
        cardList.add(card)
    }

    internal fun addField(field: Field) {
        fieldList.add(field)
    }
}
