/*
 * Renders a plain list field through AbstractListRenderer and relies on its adapter handling. It
 * sets an id, initializes the renderer and then adds a right margin sized to the help button's
 * enlarged area. It reuses the installments content description.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.view.ViewGroup
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractListRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil

internal class ListRenderer(context: Context, binder: Binder, field: Field)
    : AbstractListRenderer(context, binder, field) {

    override fun getContentDescription() = view.context.getString(R.string.payment_sdk_content_desc_installments)

    init {
        setId()
        initRenderer()
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            setMargins(0, 0, GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area), 0)
        }
        view.requestLayout()
    }
}
