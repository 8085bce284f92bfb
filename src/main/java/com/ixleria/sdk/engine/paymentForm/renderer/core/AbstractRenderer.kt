/*
 * Base class for form-field renderers. It pairs a field definition with a binder that holds the
 * entered value and decides validity by running the field's rules against that value, with
 * read-only fields always counting as valid. Labels, placeholders and view ids are found by
 * building resource names from the field name at runtime. Subclasses supply the view, the error
 * display and the clearing behaviour.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.View
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.engine.paymentForm.rule.core.Validator
import com.ixleria.sdk.model.dna.Field

/**
 * Abstract class which represents a renderer.
 * A renderer is able to :
 *
 *  * generate a view from `field` and `binder`
 *  * verify if a value is valid
 *
 */

internal abstract class AbstractRenderer
/**
 * Default constructor.
 *
 * @param context   context to use
 * @param binder    binder to use
 * @param field     field to render
 */
(private val context: Context, private val binder: Binder, val field: Field) {
    // Filled lazily by the validator getter rather than in the constructor.
    private val rendererValidator = Validator()
    /**
     * Returns `true` if for the current binder value the field is valid.
     *
     * @return `true` if for the current binder value the field is valid.
     */
    open fun isValid(): Boolean {
            //if field readonly it's always valid
            return if (isReadOnly()) {
                // Read-only fields skip the rules entirely, so even an empty value counts as
                // valid.
                true
            } else validator.check(binder.value)
        }

    abstract fun getView(): View

    internal open val view: View
        get() = getView()

    /**
     * Returns true if the field is readonly.
     *
     * @return true if the field is readonly.
     */
    fun isReadOnly(): Boolean = field.readOnly

    /**
     * Returns the validator to check the renderer value.
     *
     * @return the validator to check the renderer value.
     */
    internal val validator: Validator
        get() {
            // Rules are copied from the field only while the validator holds none, and null
            // entries are skipped. A field without rules therefore triggers this copy again on
            // every access, and the list stays empty.
            if (rendererValidator.rulesList.isEmpty()) {
                for (rule in this.field.rules) {
                    if (rule != null) {
                        rendererValidator.addRule(rule)
                    }
                }

            }
            return rendererValidator
        }

    // -1 means the renderer has no help layout.
    open fun getHelpLayoutId(): Int = -1


    /**
     * Sets a text to show in case of an error.
     *
     * @param error a text to show in case of an error.
     */
    abstract fun setError(error: CharSequence?)

    /**
     * Gets the text to show in case of an error.
     *
     * @return the text to show in case of an error.
     */
    abstract fun getError(): CharSequence?

    abstract fun cleanOnError()

    /**
     * Updates the field with new/updated/deleted rules.
     *
     * @param newRules new/updated/deleted rules.
     */
    open fun updateRules(newRules: MutableList<BaseRule>) {
        // Changes the field's rule list and empties the validator, which copies the rules again
        // on its next read.
        field.updateRules(newRules)
        rendererValidator.rulesList.clear()
    }

    /**
     * Asks to focus the view.
     */
    open fun setFocus() {
        this.getView().requestFocus()
    }

    open fun clearFocus() {
        this.getView().clearFocus()
    }

    /**
     * Returns `true` if the view has the focus.
     *
     * @return `true` if the view has the focus.
     */
    open fun hasFocus(): Boolean {
        return getView().hasFocus()
    }

    /**
     * Describes what the field is displaying to the user.
     *
     * @return value to describe the content of the field
     */
    open fun getContentDescription(): String = ""

    /**
     * Returns the label of the field.
     *
     * @return the label of the field.
     */
    protected val label: String
        get() {
            // Example: a field named pan looks up the string payment_sdk_field_pan_label in the
            // app package. getIdentifier returns 0 when no such string exists, which leaves an
            // empty label.
            var label = ""
            val packageName = context.packageName
            val res = getView().resources
            val resId = res.getIdentifier("payment_sdk_field_" + this.field.name + "_label", "string", packageName)
            if (resId != 0)
                label = context.getString(resId)
            return label
        }

    /**
     * Returns the placeholder of the field.
     *
     * @return the placeholder of the field.
     */
    protected fun getPlaceholder(): String {
            // Same lookup as label, but with the _placeholder suffix.
            var placeholder = ""
            val packageName = context.packageName
            val res = getView().resources
            val resId = res.getIdentifier("payment_sdk_field_" + field.name + "_placeholder", "string", packageName)
            if (resId != 0)
                placeholder = context.getString(resId)
            return placeholder
        }


    /**
     * Sets an id identifier.
     */
    open fun setId() {
        // The id is looked up as payment_sdk_field_<name> and assigned only when it differs from
        // the current id.
        val idField = context.getResources().getIdentifier("payment_sdk_field_" + field.name, "id", context.getPackageName())
        if (this.getView().id != idField) {
            this.getView().id = idField
        }
    }

    internal fun getErrorMessage(context: Context): String {
        // Field names without their own message, expiryDate among them, all get the generic
        // invalid-field text.
        when (field.name) {
            "expiryDate" -> return context.getString(R.string.payment_sdk_invalid_field_error)
            "pan" -> return context.getString(R.string.payment_sdk_invalid_pan_error)
            "securityCode" -> return context.getString(R.string.payment_sdk_invalid_cvv_error)
            "cardHolderMail" -> return context.getString(R.string.payment_sdk_invalid_cardHolderMail_error)
            "cardHolderName" -> return context.getString(R.string.payment_sdk_invalid_cardHolderName_error)
            else -> return context.getString(R.string.payment_sdk_invalid_field_error)
        }
    }

    open fun closeHelp() {
        // Closing help here only clears any error that is shown.
        setError(null)
    }
}
