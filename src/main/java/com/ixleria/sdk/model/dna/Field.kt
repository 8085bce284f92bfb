/*
 * Describes one payment form field: the display flags and name set at construction, its selectable
 * items, a default value and its validation rules. Being required is encoded only as the presence
 * of a LyraNonEmptyRule in the rule list, which isRequired, setNotRequired and updateField read
 * and edit. copyField duplicates items and rules, so a copy can be changed without touching the
 * source.
 */
package com.ixleria.sdk.model.dna

import com.ixleria.sdk.engine.paymentForm.rule.LyraNonEmptyRule
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

data class Field(
    private var hidden: Boolean, private var clearOnError: Boolean, private var sensitive: Boolean, internal var name: String?
) {
    enum class Type {
        EXPIRY_DATE, PAN, CVV, INSTALLMENTS, FIRST_INSTALLMENTS_DELAY, TEXT, LIST, BOOLEAN
    }

    private var ruleList: MutableList<BaseRule> = ArrayList()

    /**
     * Java serialization skips these transient fields.
     */
    @Transient
    var defaultValue: String? = null

    @Transient
    val values: MutableList<Item> = ArrayList()

    @Transient
    var isChecked: Boolean? = null

    internal var readOnly: Boolean = false

    fun addValue(item: Item) {
        values.add(item)
    }

    val defaultItem: Item? get() {
        // Returns the first item whose key equals defaultValue, or null if none matches.
        for (currentItem: Item in values) {
            if (currentItem.key == defaultValue) {
                return currentItem
            }
        }
        return null
    }

    val isHidden: Boolean get() {
        return hidden
    }

    val isClearOnError: Boolean get() {
        return clearOnError
    }

    val isSensitive: Boolean get() {
        return sensitive
    }

    // Derives the field type from its name; unknown names are plain text
    val type: Type get() {
        // A null name also falls to TEXT. For example, "pan" gives PAN, while "cardHolderName"
        // gives TEXT like any unlisted name.
        return when (name) {
            "doRegister" -> Type.BOOLEAN
            "identityDocumentNumber" -> Type.TEXT
            "expiryDate" -> Type.EXPIRY_DATE
            "installmentNumber" -> Type.INSTALLMENTS
            "pan" -> Type.PAN
            "securityCode" -> Type.CVV
            "firstInstallmentDelay" -> Type.FIRST_INSTALLMENTS_DELAY
            "identityDocumentType" -> Type.LIST
            "cardHolderMail" -> Type.TEXT
            "cardHolderName" -> Type.TEXT
            else -> Type.TEXT
        }
    }

    fun getName(): String {
        // Throws NullPointerException when name is null.
        return name!!
    }

    fun setSensitive(sensitive: Boolean) {
        this.sensitive = sensitive
    }

    fun setClearOnError(clearOnError: Boolean) {
        this.clearOnError = clearOnError
    }

    fun setHidden(hidden: Boolean) {
        this.hidden = hidden
    }

    fun setName(name: String) {
        this.name = name
    }

    fun setChecked(enabled: Boolean) {
        isChecked = enabled
    }

    val rules: MutableList<BaseRule> get() {
        return ruleList
    }

    // Replaces any existing rule of the same class
    fun addRule(ruleToAdd: BaseRule) {

        for (rule in ruleList) {
            if (rule.javaClass == ruleToAdd.javaClass) {
                ruleList.remove(rule)
                // The break leaves the loop right after the removal, so the list is not iterated
                // again after being modified, and only the first match is removed.
                break
            }
        }
        ruleList.add(ruleToAdd)
    }

    fun updateRules(newRules: MutableList<BaseRule>) {
        // Stores the given list itself, so later changes the caller makes to it show up in this
        // field.
        ruleList = newRules
    }

    val isRequired: Boolean get() {
        // filterIsInstance also counts subclasses of LyraNonEmptyRule, while setNotRequired
        // removes only a rule of exactly that class.
        return ruleList.filterIsInstance<LyraNonEmptyRule>().isNotEmpty()
    }

    fun setNotRequired() {
        for (validator in ruleList) {
            if (validator.javaClass == LyraNonEmptyRule::class.java) {
                ruleList.remove(validator)
                break
            }
        }
    }

    fun copyField(): Field {
        // copy() carries only the four constructor values, so the other flags are copied here.
        val fieldCopied = this.copy()
        fieldCopied.readOnly = this.readOnly
        fieldCopied.isChecked = this.isChecked
        fieldCopied.defaultValue = this.defaultValue

        for (item in this.values) {
            fieldCopied.values.add(item.copyItem())
        }

        val ruleListCopied: MutableList<BaseRule> = mutableListOf()
        for (rule in ruleList) {
            ruleListCopied.add(rule.copyRule())
        }

        fieldCopied.ruleList = ruleListCopied

        return fieldCopied
    }

    fun updateField(referenceField: Field) {
        // Flags are only switched on from the reference: a false value there leaves this field's
        // flag as it was. For example, a reference with hidden false keeps this field's hidden
        // true. Required status instead follows the reference both ways.
        if (referenceField.clearOnError) {
            setClearOnError(referenceField.clearOnError)
        }
        if (referenceField.sensitive) {
            setSensitive(referenceField.sensitive)
        }
        if (referenceField.hidden) {
            setHidden(referenceField.hidden)
        }
        if (referenceField.isRequired) {
            if (!this.isRequired) {
                this.addRule(LyraNonEmptyRule())
            }
        } else {
            this.setNotRequired()
        }
    }
}
