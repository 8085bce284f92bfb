/*
 * Specialises the text renderer for the card security code: numeric masked input, a 0.35 layout
 * weight and a help layout chosen by card brand. cardBrand is set from outside and only decides
 * which help layout the popup shows.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.text.InputType
import android.widget.LinearLayout

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field

internal class CVVRenderer(context : Context, binder: Binder, field: Field) : AbstractTextRenderer(context, binder, field)  {

    override val autoValidated: Boolean = true

    var cardBrand: Brand? = null

    override fun getHelpLayoutId(): Int {
        //AMEX brand has its own help layout
        if (cardBrand != null && cardBrand == Brand.getBrand(BrandEnum.AMEX))
            return R.layout.payment_sdk_cvv_amex_help
        else
            return R.layout.payment_sdk_cvv_help
    }

    override fun closeHelp() {
        super.closeHelp()
        // Focus is cleared and then requested again on the field view, and the cursor is placed
        // after the last digit so typing resumes at the end.
        clearFocus()
        //after closing popup focus needs to be back on cvv field.
        view.requestFocus()
        view.editText!!.setSelection(view.editText!!.text.length);
    }

    override fun getContentDescription(): String {
    return view.context.getString(R.string.payment_sdk_content_desc_cvv)
}

    init  {
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.35f)
        setId()
        // The number class with the password variation shows a digit keypad and masks the typed
        // digits.
        inputView.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
    }

    override fun hasFocus(): Boolean {
        return view.hasFocus()
    }
}
