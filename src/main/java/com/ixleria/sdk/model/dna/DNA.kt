/*
 * Holds a payment session: amount, shop and mode given at construction, plus categories, cards,
 * tokens and a Google Pay form added later through the add methods. Only the constructor
 * properties take part in equality and in the generated copy.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.Brand

data class DNA(var amount: Long,
               var currency: String,
               var shopName: String,
               var mode: String,
               var version: Int,
               var jSessionId: String,
               var country: String,
               var apiRestVersion: String = "V4",
               var orderId: String? = null,
               var brandPriority: List<Brand>? = null,
               var testCards: List<String> = mutableListOf()) {

    internal var categoryList: MutableList<Category> = ArrayList()
    internal var googlePayForm: GooglePayForm? = null
    internal var cardList: MutableList<Card> = ArrayList()
    internal var brandsForActiveCategory: MutableList<Brand> = mutableListOf()
    internal var tokenList: MutableList<Token> = mutableListOf()
    internal var forceToken: Boolean = false

    internal fun addCategory(category: Category) {
        categoryList.add(category)
    }

    internal fun addGooglePayForm(googlePayForm: GooglePayForm) {
        this.googlePayForm = googlePayForm
    }

    internal fun addCard(card: Card) {
        cardList.add(card)
    }

    // Copies the DNA and deep-copies its card list
    internal fun copyDna(): DNA {
        // copy() carries only the constructor properties, so the copy gets empty category, token
        // and brand lists, no Google Pay form and forceToken false. The testCards and
        // brandPriority lists are the same list objects as in the original.
        val dnaCopied = this.copy()
        val cardListCopied: MutableList<Card> = mutableListOf()

        for (card in cardList) {
            cardListCopied.add(card.copyCard())
        }
        dnaCopied.cardList = cardListCopied
        return dnaCopied
    }

    internal val isRegister: Boolean get() {
        // A negative amount returns false; only exactly zero counts.
        return this.amount == 0L
    }

    internal val brandPriorityAsListOfString: ArrayList<String> get() {
        val brandPriorities: ArrayList<String> = arrayListOf()
        // A null brandPriority yields an empty list; otherwise the enum names keep the priority
        // order.
        brandPriority?.let {
            for (brand in it) {
                brandPriorities.add(brand.brandEnum.name)
            }
        }
        return brandPriorities
    }
}
