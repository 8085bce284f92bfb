/*
 * Supplies spinner rows for installment lists and shows each Item's value as text. The collapsed
 * view is a new FontFitTextView whose font shrinks to fit its width. Dropdown rows reuse the
 * platform spinner layout with a fixed height. The row whose index equals selectedItemPosition
 * gets a highlight, and the owning renderer sets that position.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.GraphicUtil

/**
 * Adapter for installment list renderers
 */
internal class InstallmentItemAdapter
/**
 * Constructor
 *
 * @param context the context
 * @param items the items to consider for representation
 */
internal constructor(context: Context, private val items: List<Item>) : ArrayAdapter<Item>(
    context,  android.R.layout.simple_spinner_item, items) {

   // -1 matches no row, so nothing is highlighted until a position is set.
   internal var selectedItemPosition = -1

    /**
    * A custom [TextView] displaying text with font size
    * adapted to the container.
    */
    class FontFitTextView : AppCompatTextView {
        /**
         * Upper bound of the font-size search; each fit starts from it again.
         */
        private var MAX_SIZE = 45f
        /**
         * Trial text is measured with this copy, so the size changes made during the search never
         * touch the view's own paint.
         */
        private val mTestPaint = Paint()

        /**
         * A null context throws at the !! before the view is built.
         */
        constructor(context: Context?) : super(context!!) {
            initialise()
        }

        constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
            initialise()
        }

        private fun initialise() {
            mTestPaint.set(this.paint)
        }

        /**
         * Re size the font so the specified text fits in the text box
         * assuming the text box is the specified width.
         */
        private fun refitText(text: String, textWidth: Int) {
            // onTextChanged passes a width of 0 before the first layout, and this return skips the
            // search in that case.
            if (textWidth <= 0) return
            val targetWidth = textWidth - this.paddingLeft - this.paddingRight
            var lo = 2f
            var hi = MAX_SIZE
            val threshold = 0.5f
            mTestPaint.set(this.paint)
            // Bisection on the size in pixels: starting from 2 and 45, the gap halves from 43 to
            // below 0.5 in seven steps, each measuring the text at the midpoint.
            while (hi - lo > threshold) {
                val size = (hi + lo) / 2
                mTestPaint.textSize = size
                if (mTestPaint.measureText(text) >= targetWidth) hi = size // too big
                else lo = size  // too small
            }
            // Use lo so that we undershoot rather than overshoot
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lo)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // The reported width is forced to the spec's size, whatever super measured, while the
            // measured height is kept.
            val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
            val height = measuredHeight
            refitText(this.text.toString(), parentWidth)
            setMeasuredDimension(parentWidth, height)
        }

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
            refitText(text.toString(), this.width)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // A change of height alone does not affect how the text fits, so it skips the search.
            if (w != oldw) {
                refitText(this.text.toString(), w)
            }
        }
    }

    init { this.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

    /**
     *  Creates an item in the dropdown list
     *
     * @param position the index of the item in the list (starts at 0)
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View { // Position = current index in the array
        return (super.getDropDownView(position, convertView, parent) as TextView).run {
            // Row height comes from a dimension resource rather than from the platform layout.
            this.setHeight(GraphicUtil.getDimension(this@InstallmentItemAdapter.context, R.dimen.payment_sdk_list_item_dropview_height))
            this.gravity = Gravity.CENTER_VERTICAL
            // A recycled row that is not the selected one loses the highlight.
            if (selectedItemPosition == position) this.setBackgroundColor(ContextCompat.getColor(this@InstallmentItemAdapter.context, R.color.payment_sdk_listrenderer_selected_item))
            else this.background = null
            return@run buildView(this, position)
        }
    }

    /**
     *  Build an item in the main view list
     *
     * @param position the position
     */
     override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
         // super's view serves only as a source of top, right and bottom padding; the returned
         // view is always new, with its left padding taken from a dimension resource.
         val v = super.getView(position, convertView, parent) as TextView
         val newView = FontFitTextView(context).apply {
             this.setPadding((GraphicUtil.getDimension(this@InstallmentItemAdapter.context, R.dimen.payment_sdk_list_item_left_padding)), v.paddingTop, v.paddingRight, v.paddingBottom)
         }
         return buildView(newView, position)
     }

    /**
     * Format the visual representation of each item of the list
     */
    private fun buildView(view: TextView, position: Int): View {
        // Both collapsed and dropdown rows show the item's value, not its key.
        return view.apply { text = items[position].value }
    }
}
