/*
 * Trims a payment DNA down to what the card form should show. getBrandNameList lists its real
 * brands, and getRules looks up one field's validation rules for a brand, falling back to the
 * DEFAULT card. getDNAAssociatedCard picks the card for a detected brand and strips the fields the
 * form does not ask the user for. Field removal edits the Card objects held in the DNA's card
 * list, so later calls on the same DNA see the trimmed fields.
 */
package com.ixleria.sdk.util

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import org.json.JSONObject

object DNAUtil {

    internal fun getBrandNameList(dna: DNA): List<Brand> {
        // Drops the DEFAULT entry, which getRules uses as its fallback card, so callers get only
        // concrete brands.
        return dna.cardList.map { it.brand }.filter { it != Brand.getBrand(BrandEnum.DEFAULT) }
    }

    internal fun getRules(dna: DNA, brand: Brand, fieldName: String): MutableList<BaseRule> {

        // Cards are matched by brandName, not by object identity.
        val detectedCard = dna.cardList.firstOrNull { it.brand.brandName == brand.brandName }

        if (detectedCard != null) {
            // When the brand has its own card, fieldName must be one of that card's fields, and
            // this path has no DEFAULT fallback.
            val detectedField = detectedCard.getField(fieldName)!!
            return detectedField.rules
        } else {
            val detectedField =
                dna.cardList.firstOrNull { it.brand.brandName == "DEFAULT" }
                    ?.getField(fieldName)
            // An unknown brand with no DEFAULT field gives an empty rule list rather than null.
            if (detectedField != null)
                return detectedField.rules
            else
                return arrayListOf()
        }
    }

    internal fun getDNAAssociatedCard(dna: DNA, brandsList: MutableList<String>, paymentInfo: JSONObject): Card? {
        val dnaBrandPriority = dna.brandPriority
        // ordonner la liste des brands extrait à partir du PAN par la priorité définie dans le DNA
        if (brandsList.size > 1) {
            // The sort key is the index in brandPriority, so [VISA, CB] with priority [CB, VISA]
            // becomes [CB, VISA]. A name missing from the priority list gets -1 and moves first.
            // With no priority list every key is null, and the stable sort keeps the given order.
            brandsList.sortBy { brandName ->
                dnaBrandPriority?.indexOfFirst { it.brandName == brandName }
            }
        }

        // brandsList must hold at least one name, and only the top-priority brand is matched.
        var dnaAssociatedCard = dna.cardList.firstOrNull { it.brand.brandName == brandsList[0] }
        if (dnaAssociatedCard != null) {
            // Remove PAN and expiry date fields
            dnaAssociatedCard.fieldList?.removeAll { field ->
                return@removeAll field.type == Field.Type.PAN || field.type == Field.Type.EXPIRY_DATE
            }
        }
        // For example, an INSTALLMENTS field whose values are [1] is dropped. So is one with two
        // values where one key is DYNAMIC, since the user has no real choice.
        if (dnaAssociatedCard != null) {
            //to remove installments field if only 1 choice or dynamique if  installment=1
            dnaAssociatedCard.fieldList?.removeAll { field ->
                return@removeAll ((field.type == Field.Type.INSTALLMENTS || field.type == Field.Type.FIRST_INSTALLMENTS_DELAY || field.type == Field.Type.LIST)
                        && field.values.size == 1) ||
                        ((field.type == Field.Type.INSTALLMENTS || field.type == Field.Type.FIRST_INSTALLMENTS_DELAY)
                                && field.values.size == 2 && (field.values.find { item -> item.key == "DYNAMIC" } != null))
            }
        }
        if (dnaAssociatedCard != null) {
            // Remove CVV field
            dnaAssociatedCard.fieldList?.removeAll { field ->
                field.type == Field.Type.CVV


            }
        }
        if (paymentInfo.has("email")) {
            // Remove email field if provided
            dnaAssociatedCard?.fieldList?.removeAll { field ->
                field.name == "cardHolderMail"
            }
        }
        // The safe-call chain yields false when any level is missing, so the name field stays
        // unless billingAddress has a name.
        val hasName = paymentInfo.optJSONObject("paymentMethodData")
            ?.optJSONObject("info")
            ?.optJSONObject("billingAddress")
            ?.has("name") ?: false
        if (hasName) {
            // Remove name field if provided
            dnaAssociatedCard?.fieldList?.removeAll { field ->
                field.name == "cardHolderName"
            }
        }

        return dnaAssociatedCard
    }
}
