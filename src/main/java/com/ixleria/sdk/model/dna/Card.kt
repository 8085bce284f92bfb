/*
 * Keeps a brand with its named fields, storing in addField a new Field rebuilt from the reference
 * rather than the reference itself. Names act as keys: getField and updateField touch only the
 * first match, and copyCard yields a card whose fields are copies.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.model.Brand

internal class Card(var brand: Brand) {
    internal var fieldList = mutableListOf<Field>()

    internal fun getField(fieldName : String) : Field? {
        return fieldList.firstOrNull { it.name == fieldName }
    }

    internal fun addField(fieldReference: Field) {
        // If the name is already present nothing is added, so the first field given for a name
        // wins.
        val destination = fieldList.filter { it.name == fieldReference.name }
        if (destination.isEmpty()) {
            val fieldToAdd = Field(
                hidden = fieldReference.isHidden,
                clearOnError = fieldReference.isClearOnError,
                sensitive = fieldReference.isSensitive,
                name = fieldReference.name
            )
            fieldReference.rules.forEach { rule ->
                fieldToAdd.addRule(rule)
            }
            fieldReference.defaultValue?.let { fieldToAdd.defaultValue = it }
            fieldReference.values.forEach { item ->
                fieldToAdd.addValue(item)
            }

            if (fieldReference.readOnly) {
                fieldToAdd.readOnly = true
            }

            // A null isChecked on the reference is stored as false.
            fieldToAdd.isChecked = fieldReference.isChecked ?: false
            fieldList.add(fieldToAdd)
        }
    }

    internal fun copyCard() : Card {
        val cardCopied = Card(brand)
        // The brand object itself is shared with the copy, not copied.
        cardCopied.fieldList = fieldList.map{ it.copyField() }.toMutableList()

        return cardCopied
    }

    /*
    / Update the first field in fieldList whose name matches the reference field name.
    */
    internal fun updateField(referenceField : Field) {
        val modifiedField = fieldList.firstOrNull { it.name == referenceField.name }
        modifiedField?.let {
            it.updateField(referenceField)
        }
    }
}
