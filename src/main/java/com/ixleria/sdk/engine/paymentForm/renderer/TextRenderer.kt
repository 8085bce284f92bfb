/*
 * Renders a plain text input for the payment form: it sets the field id, widens the right padding
 * by the help-button area, and applies the keyboard type.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

/**
 * Text rendering class for payment form
 * @param context
 * @param binder
 * @param field
 */
internal open class TextRenderer(context: Context,
                        binder: Binder,
                        field: Field) : AbstractTextRenderer(context, binder, field) {

    /**
     * Keyboard type
     */
    protected open val keyboardType = InputType.TYPE_CLASS_TEXT

    init {
        this.setId()
        // The extra right padding keeps typed text clear of the enlarged help-button touch area.
        view.setPadding(0, 0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area), 0)
        inputView.setInputType(keyboardType)
    }
}
