/*
 * One entry of a list field: key is what the form sends, value is what the list shows. toString
 * returns value, so adapters that print the item itself show the label.
 */
package com.ixleria.sdk.model.dna

class Item(val key: String, val value: String) {

    fun copyItem(): Item = Item(key, value)

    override fun toString(): String = value
}
