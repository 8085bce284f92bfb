/*
 * Detects a single brand from the PAN's leading digits using fixed regexes, with no file access,
 * and ignores forceLocal. Each pattern ends in ".*", so only the prefix matters and the first
 * matching branch of the when wins. An empty or unmatched PAN gives DEFAULT.
 */
package com.ixleria.sdk.engine.paymentForm.detector

import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum

object RegexBrandDetector : BrandDetector {

    private val REGEX_VISA_ELECTRON = Regex("^(4913|4917|4026|417500|4508|4844).*")
    private val REGEX_VISA = Regex("^4.*")
    private val REGEX_AMEX = Regex("^3[47].*")
    private val REGEX_BANCONTACT = Regex("^6703.*")
    private val REGEX_MAESTRO = Regex("^(5000|5018|502|503|506|56|58|6304|639|6220|67).*")
    private val REGEX_DINERS = Regex("^(30[6-9]|36|38).*")
    private val REGEX_DINERS_BLANCHE = Regex("^30[0-5].*")
    private val REGEX_DISCOVER = Regex("^(6011|622(12[6-9]|1[3-9][0-9]|[2-8][0-9]{2}|9[0-1][0-9]|92[0-5])|64[4-9]|65).*")
    private val REGEX_MASTERCARD = Regex("^(51|52|53|54|55|59|22|23|24|25|26|27).*")
    private val REGEX_JCB = Regex("^35.*")
    private val REGEX_APETIZ = Regex("^507596.*")
    private val REGEX_EDENRED = Regex("^507598.*")
    private val REGEX_CHQ_DEJ = Regex("^507599.*")
    private val REGEX_SODEXO = Regex("^507597.*")

    override fun detect(panNumber: String, forceLocal: Boolean): List<Brand> {
        val panNumberToAnalyse = removeSpaces(panNumber)

        return when {
            // Order matters where prefixes overlap: Visa Electron is tested before the catch-all
            // "4" of Visa, so "4917..." is reported as Visa Electron, not Visa.
            REGEX_VISA_ELECTRON.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.VISA_ELECTRON))
            REGEX_VISA.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.VISA))
            REGEX_AMEX.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.AMEX))
            // Bancontact's 6703 must be tested before Maestro's broader 67, or every 6703 card
            // would be reported as Maestro.
            REGEX_BANCONTACT.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.BANCONTACT))
            REGEX_MAESTRO.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.MAESTRO))
            REGEX_DINERS.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.DINERS))
            REGEX_DINERS_BLANCHE.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.DINERS_BLANCHE))
            REGEX_DISCOVER.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.DISCOVER))
            REGEX_MASTERCARD.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.MASTERCARD))
            REGEX_JCB.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.JCB))
            // The 50759x prefixes fall outside Maestro's 5000, 5018, 502, 503 and 506 and outside
            // every Mastercard prefix, so they reach these branches.
            REGEX_APETIZ.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.APETIZ))
            REGEX_EDENRED.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.EDENRED))
            REGEX_CHQ_DEJ.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.CHQ_DEJ))
            REGEX_SODEXO.matches(panNumberToAnalyse) -> listOf(Brand.getBrand(BrandEnum.SODEXO))
            else -> listOf(Brand.getBrand(BrandEnum.DEFAULT))
        }
    }
}
