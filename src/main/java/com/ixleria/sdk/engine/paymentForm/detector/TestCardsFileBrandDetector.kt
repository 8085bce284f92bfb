/*
 * Detects brands only for known test PANs. Test cards are loaded from assets and filtered by
 * testCardsFilter once at construction. Each detect then looks for an exact PAN match and narrows
 * that card's listed brands to the supported ones.
 */
package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.testCard.TestCardBrand
import com.ixleria.sdk.util.TestCardHolder
import java.util.NoSuchElementException

class TestCardsFileBrandDetector(val context: Context, private val supportedBrandList: List<Brand>, testCardsFilter: List<String> = ArrayList()) : BrandDetector {
    private val testCardList: List<TestCardBrand> = TestCardHolder.filterTestCardList(TestCardHolder.getTestCardFromAssets(context), testCardsFilter)

    override fun detect(panNumber: String, forceLocal: Boolean): List<Brand> {
        val brandList = getBrands(removeSpaces(panNumber))
        if (brandList.isEmpty())
            // getBrand already returns DEFAULT for unknown PANs, so this only fires for a matching
            // test card whose brand list is empty.
            return listOf(Brand("DEFAULT"))
        return generateListOfDetectedBrands(brandList)
    }

    private fun getBrands(panNumber : String): List<Brand> {
        try {
            testCardList.forEach {
                it.testCards.forEach { testCard ->
                    if (testCard.pan == panNumber)
                        return testCard.brands
                }
            }
        }catch (ex: NoSuchElementException){
            return listOf(Brand("DEFAULT"))
        }
        return listOf(Brand("DEFAULT"))
    }

    private fun generateListOfDetectedBrands(brandList: List<Brand>) : List<Brand> {
        val returnedList = arrayListOf<Brand>()
        // A single brand is returned even if it is unsupported. Several brands are filtered by
        // supportedBrandList, falling back to the first one when none is supported.
        if (brandList.size > 1) {
            brandList.forEach {
                if (supportedBrandList.contains(it))
                    returnedList.add(it)
            }
            if (returnedList.isEmpty())
                returnedList.add(brandList[0])
        } else {
            returnedList.add(brandList[0])
        }
        return returnedList
    }
}
