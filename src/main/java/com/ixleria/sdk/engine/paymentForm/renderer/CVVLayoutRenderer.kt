/*
 * Lays out the CVV input and its help button side by side in a fixed-width horizontal row. The row
 * exposes the inner CVVRenderer as its field renderer and reports that renderer's focus. The
 * HelpPopup owns the button that opens help for that renderer.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.widget.LinearLayout

import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.HelpPopup
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

internal class CVVLayoutRenderer(context: Context, binder: Binder, field: Field) : AbstractLayoutRenderer(context) {

    var cvvRenderer : CVVRenderer

    override fun getFieldRenderer(): AbstractRenderer {
        return cvvRenderer
    }

    override fun hasFocus(): Boolean {
        return getFieldRenderer().hasFocus()
    }

    var helpPopup : HelpPopup

    init {
        orientation = HORIZONTAL
        layoutParams = LinearLayout.LayoutParams(GraphicUtil.getDimension(context, R.dimen.payment_sdk_cvv_field_width), LinearLayout.LayoutParams.WRAP_CONTENT)

        // Must be built before the help popup, which receives this renderer through
        // getFieldRenderer.
        cvvRenderer = CVVRenderer(context, binder, field)
        addView(cvvRenderer.getView())

        // Right padding leaves room for the help button's enlarged touch area.
        setPadding(0, 0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area), 0)

        helpPopup = HelpPopup(context, getFieldRenderer(), R.id.payment_sdk_cvv_help_button)
        addView(helpPopup.button);
        // Called only after the button is attached, and this layout is passed as the area the hit
        // region extends into.
        helpPopup.increaseButtonHitArea(this)
    }

}
