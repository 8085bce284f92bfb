/*
 * Feeds a spinner with one row per brand, and each row shows only the brand's logo image. Rows are
 * inflated once and recycled through convertView. getItem and getItemId carry no data, so callers
 * must map positions into brands themselves.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView

import com.ixleria.sdk.R
import com.ixleria.sdk.model.Brand

/**
 * brands can be replaced, and rows follow it by position, so a caller that swaps the list needs to
 * notify the adapter.
 */
internal class BrandSelectorAdapter(val context: Context, var brands: List<Brand>) : BaseAdapter() {

    val mInflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount(): Int {
        return brands.size;
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var newConvertView = convertView

        if (newConvertView == null) {
            newConvertView = mInflater.inflate(R.layout.payment_sdk_spinner_brand_selector_layout, parent, false)
        }

        // No view holder is kept, so the logo view is looked up again on each call.
        newConvertView!!.findViewById<ImageView>(R.id.spinnerBrandLogo).setImageResource(brands.get(position).drawableId)

        return newConvertView
    }

}
