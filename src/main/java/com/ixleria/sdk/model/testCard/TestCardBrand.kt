/*
 * Groups test cards under one brand. Because testCards sits outside the constructor, the generated
 * equals, hashCode and toString ignore it.
 */
package com.ixleria.sdk.model.testCard

import com.ixleria.sdk.model.Brand

data class TestCardBrand(
    val brand : Brand
) {
    val testCards: MutableList<TestCard> = mutableListOf()
}
