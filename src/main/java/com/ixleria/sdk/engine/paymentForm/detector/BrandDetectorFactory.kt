/*
 * Builds the detector for the requested type. BIN_RANGE reads the BIN-range file, while TEST_CARDS
 * matches exact PANs from the test-card assets filtered by testCardsList, which BIN_RANGE ignores
 * and which defaults to empty.
 */
package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context
import com.ixleria.sdk.model.Brand

object BrandDetectorFactory {
    enum class BrandDetectorType {
        BIN_RANGE,
        TEST_CARDS
    }

    fun getBrandDetector(brandDetectorType: BrandDetectorType,
                         context: Context,
                         supportedBrandList: List<Brand>,
                         testCardsList: List<String> = ArrayList()): BrandDetector{
        return when (brandDetectorType){
            BrandDetectorType.BIN_RANGE -> BinRangeFileBrandDetector(context, supportedBrandList)
            BrandDetectorType.TEST_CARDS -> TestCardsFileBrandDetector(context, supportedBrandList, testCardsList)
        }
    }
}
