/*
 * Wraps a brand name string and maps it onto BrandEnum, falling back to DEFAULT with a warning
 * when the name is unknown. The companion map groups variant brands under a reference brand, so
 * getReferenceBrand can reduce a variant to its parent. Equality compares names only.
 */
package com.ixleria.sdk.model

import com.ixleria.sdk.model.BrandEnum.*
import com.ixleria.sdk.util.SdkLogger

class Brand(val brandName: String) {

    /**
     * Recomputed from brandName on every read, so an unknown name logs a new warning each time
     * either property is accessed.
     */
    val brandEnum get() = fromName(brandName)
    val drawableId get() = fromName(brandName).drawableId

    companion object {
        //Associates each reference brand with its related brands
        private val associatedBrands = hashMapOf(
            VISA to listOf<BrandEnum>(
                VISA_DEBIT,
                VISA_ELECTRON,
                VPAY,
                VISA_BBVA,
                VISA_CHACO,
                VISA_CIUDAD,
                VISA_COLUMBIA,
                VISA_COMAFI,
                VISA_CORDOBESA,
                VISA_CORRIENTES,
                VISA_CREDICOOP,
                VISA_FORMOSA,
                VISA_GALICIA,
                VISA_HIPOTECARIO,
                VISA_HSBC,
                VISA_ICBC,
                VISA_INDUSTRIAL,
                VISA_ITAU,
                VISA_MACRO,
                VISA_NACION,
                VISA_NEUQUEN,
                VISA_PATAGONIA,
                VISA_PROVINCIA,
                VISA_SANTANDER
            ),
            MASTERCARD to listOf<BrandEnum>(
                MAESTRO,
                MASTERCARD_DEBIT,
                MC_BBVA,
                MC_CENCOSUD,
                MC_CITYBANK,
                MC_COLUMBIA,
                MC_COMAFI,
                MC_CORDOBA,
                MC_FALABELLA,
                MC_GALICIA,
                MC_HSBC,
                MC_ICBC,
                MC_ITAU,
                MC_MACRO,
                MC_NACION,
                MC_PATAGONIA,
                MC_SANTANDER
            ),
            AMEX to listOf<BrandEnum>(
                AMEX_BANSUD,
                AMEX_GALICIA,
                AMEX_HSBC,
                AMEX_NARANJA,
                AMEX_PATAGONIA,
                AMEX_SANTANDER
            ),
            EDENRED_CO to listOf<BrandEnum>(
                EDENRED_CO_TR,
                EDENRED_CO_GIFT,
                EDENRED_CO_GAS,
                EDENRED_CO_DON
            )
        )

        /**
         * Scans each reference brand's list; VISA_DEBIT gives VISA, while VISA itself or a brand
         * found in no list is returned unchanged. No brand appears in two lists, so the HashMap's
         * iteration order does not change the answer.
         */
        fun getReferenceBrand(brand: BrandEnum): BrandEnum {
            associatedBrands.keys.forEach { referenceBrand ->
                val brandList = associatedBrands[referenceBrand]!!
                if (brandList.contains(brand)) return referenceBrand
            }

            return brand
        }

        /**
         * Uses the constant's own name, so fromName on the new Brand gives back the same constant.
         */
        fun getBrand(brandEnum: BrandEnum) = Brand(brandEnum.name)

        /**
         * valueOf needs an exact, case-sensitive match, so "visa" resolves to DEFAULT while "VISA"
         * resolves to VISA.
         */
        fun fromName(name: String): BrandEnum {
           return try {
                BrandEnum.valueOf(name)
            } catch (e: IllegalArgumentException) {
                SdkLogger.warning("Brand not recognized by SDK: $name")
                DEFAULT
            }
        }
    }

    /**
     * Two Brands are equal when their names match exactly; for any other argument this falls back
     * to identity comparison, which gives false.
     */
    override fun equals(other: Any?): Boolean {
        if(other is Brand) {
            return brandName == other.brandName
        } else {
            return super.equals(other)
        }
    }

    // Follows equals, so equal brands share a hash code
    override fun hashCode(): Int = brandName.hashCode()
}
