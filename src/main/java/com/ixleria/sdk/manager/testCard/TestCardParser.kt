/*
 * Turns a JSON string of test cards into a list of brands, each holding its cards.
 * convertToTestCardBrandList walks the root "cards" array and builds one TestCardBrand per entry.
 * It then fills that brand from the entry's own nested "cards" array. The two private helpers turn
 * each card's optional "brands" and "properties" arrays into plain lists.
 */
package com.ixleria.sdk.manager.testCard

import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.testCard.Status
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.model.testCard.TestCardBrand
import org.json.JSONArray
import org.json.JSONObject

internal object TestCardParser {

    /**
     * Only RuntimeException is caught, such as the ClassCastException from a non-string brand or
     * property entry; when one is thrown the whole result is dropped and an empty list is
     * returned, never a partial one.
     */
    fun convertToTestCardBrandList(jsonString: String): List<TestCardBrand> {
        try {
            val testCardList = mutableListOf<TestCardBrand>()
            val testCardRootJsonObject = JSONObject(jsonString)
            val testCardBrandJsonArray = testCardRootJsonObject.getJSONArray(TestCardConstant.CARDS)

            for (i in 0 until testCardBrandJsonArray.length()) {
                val testCardBrandJsonObject = testCardBrandJsonArray.getJSONObject(i)
                val brandName = testCardBrandJsonObject.getString(TestCardConstant.BRAND)
                val testCardBrand = TestCardBrand(Brand(brandName))

                val testCardJsonArray = testCardBrandJsonObject.getJSONArray(TestCardConstant.CARDS)
                for (u in 0 until testCardJsonArray.length()) {
                    val testCardJsonObject = testCardJsonArray.getJSONObject(u)

                    // pan, status and detail are required because get* throws when the key is
                    // absent, while expiryDate and securityCode fall back to optString's empty
                    // default and missing brands or properties become empty lists.
                    val testCard =
                        TestCard(
                            testCardJsonObject.getString("pan"),
                            testCardJsonObject.optString("expiryDate"),
                            testCardJsonObject.optString("securityCode"),
                            Status.fromName(testCardJsonObject.getString(TestCardConstant.STATUS)),
                            testCardJsonObject.getString("detail"),
                            brands = extractBrands(testCardJsonObject.optJSONArray("brands")),
                            properties = extractProperties(
                                testCardJsonObject.optJSONArray(
                                    "properties"
                                )
                            )
                        )

                    testCard.status =
                        Status.fromName(testCardJsonObject.getString(TestCardConstant.STATUS))

                    testCardBrand.testCards.add(testCard)
                }

                testCardList.add(testCardBrand)
            }

            return testCardList.toList()
        } catch (re: RuntimeException) {
            return emptyList()
        }
    }

    /**
     * Each element is cast to String, so a non-string entry throws and the caller returns an empty
     * result; a null array gives an empty list.
     */
    private fun extractBrands(jsonArray: JSONArray?): List<Brand> {
        val brandList = mutableListOf<Brand>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val value = jsonArray[i]
                brandList.add(Brand(value as String))
            }
        }
        return brandList
    }

    /**
     * Same rules as extractBrands: null input gives an empty list and a non-string element throws.
     */
    private fun extractProperties(jsonArray: JSONArray?): List<String> {
        val propertyList = mutableListOf<String>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                val value = jsonArray[i]
                propertyList.add(value as String)
            }
        }
        return propertyList
    }
}
