/*
 * Reads the bundled test-card brands from assets once, keeps them in a process-wide cache, and
 * derives filtered lists from them. Filtering builds a new TestCardBrand for each brand rather
 * than editing the input brands.
 */
package com.ixleria.sdk.util

import android.content.Context
import com.ixleria.sdk.manager.testCard.TestCardParser
import com.ixleria.sdk.model.testCard.TestCardBrand

internal object TestCardHolder {

  private const val TEST_CARDS_FILENAME = "TestCardsFile.json"

  private var testCardBrand: List<TestCardBrand> = emptyList()

  /**
   * Read Test Cards file in assets and deserialize it.
   *
   * @return the list of test card brands read in Test Cards file
   */
  internal fun getTestCardFromAssets(context: Context): List<TestCardBrand> {
    // An empty list counts as not loaded, so a file that parses to no brands is read again on
    // every call.
    if (testCardBrand.isEmpty()) {
      val json = context.assets.open(TEST_CARDS_FILENAME).bufferedReader().use { it.readText() }
      testCardBrand = TestCardParser.convertToTestCardBrandList(json)
    }
    return testCardBrand
  }

  /**
   * Filter test card list with Test Card filter.
   *
   * @param testCardList The list of Test Card to filter
   * @param testCardsFilter The Test Card filter
   * @return filtered test card brand list
   */
  internal fun filterTestCardList(
    testCardList: List<TestCardBrand>,
    testCardsFilter: List<String>
  ): List<TestCardBrand> {
    val filteredTestCardBrand = ArrayList<TestCardBrand>()
    testCardList.forEach { cardBrand ->
      val newTestCardBrand = TestCardBrand(cardBrand.brand)
      // A card with no properties always passes; otherwise any shared property keeps it, so filter
      // ["debit"] keeps a card tagged ["debit","visa"] and drops one tagged ["credit"].
      newTestCardBrand.testCards.addAll(cardBrand.testCards.filter { testCard ->
        testCard.properties.isEmpty() || testCardsFilter.intersect(testCard.properties).isNotEmpty()
      })
      // Brands are added even when no card survives, so the output lists the same brands in the
      // same order as the input.
      filteredTestCardBrand.add(newTestCardBrand)
    }
    return filteredTestCardBrand
  }
}
