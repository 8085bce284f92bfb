/*
 * Adapts a list of Item key/value pairs to a spinner, using the platform's simple spinner layouts
 * for the closed view and for the drop-down rows. Both views go through buildView, which prefers a
 * localized string named after the field and the item key and otherwise uses the item's own value.
 * Drop-down rows get a fixed height, and the row at selectedItemPosition is highlighted.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger

class ItemAdapter(
    context: Context,
    private val items: List<Item>,
    private val fieldName: String
) : ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items) {
    
    /**
     * Position whose drop-down row gets the selected-item background; -1 matches no row, so
     * nothing is highlighted.
     */
    internal var selectedItemPosition = -1
    
    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }
    
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: TextView = super.getDropDownView(position, convertView, parent) as TextView
        view.height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_dropview_height)
        view.gravity = Gravity.CENTER_VERTICAL
        
        // A recycled row that is not the selected one loses the highlight.
        if (selectedItemPosition == position) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_sdk_listrenderer_selected_item))
        } else {
            view.background = null
        }
        
        return buildView(view, position)
    }
    
    /**
     * The closed spinner view only gets its left padding from resources; the other paddings keep
     * the layout's values.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: TextView = super.getView(position, convertView, parent) as TextView
        view.setPadding(
            GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding),
            view.paddingTop,
            view.paddingRight,
            view.paddingBottom
        )
        return buildView(view, position)
    }
    
    private fun buildView(view: TextView, position: Int): View {
        val item = items[position].value
        val itemKey = items[position].key
        // Looks up a string named from the field name and item key, so field "x" with key "y"
        // gives payment_sdk_field_x_y_label; getIdentifier returns 0 when no such resource exists.
        val labelResourceId = context.resources.getIdentifier(
            "payment_sdk_field_${fieldName}_${itemKey}_label",
            "string", context.packageName
        )
        
        if (labelResourceId != 0) {
            view.text = context.getString(labelResourceId)
        } else {
            view.text = item
            // When no resource exists and the value is blank, the row shows empty text, so a
            // warning is logged.
            if (item.isBlank()) {
                SdkLogger.warning(javaClass.toString(), "List $fieldName, $labelResourceId doesn't exist in string resource and label is empty")
            }
        }
        
        // The content description mirrors the shown label, so screen readers announce the same
        // text.
        view.contentDescription = view.text
        return view
    }
}
