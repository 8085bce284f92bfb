/*
 * Backs a spinner of first-installment delays and turns each item's numeric key into a localized
 * label. The closed spinner shows a FontFitTextView whose text size shrinks to fit its width.
 * Drop-down rows get a fixed height and a highlight for selectedItemPosition. Both paths pass
 * through buildView, which only sets the text.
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

internal class FirstInstallmentDelayItemAdapter(context: Context,
                                                internal val items: List<Item>) : ArrayAdapter<Item>(context, android.R.layout.simple_spinner_item, items) {

    /**
     * Position of the drop-down row to highlight, and -1 highlights none.
     */
    internal var selectedItemPosition = -1

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getDropDownView(position, convertView, parent) as TextView

//        set item view height in drop view
        view.height = GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_dropview_height)
        view.gravity = Gravity.CENTER_VERTICAL

        // Only the row matching selectedItemPosition gets the highlight colour; a recycled row
        // loses it.
        if (selectedItemPosition== position) {
            view.setBackgroundColor(ContextCompat.getColor(context, R.color.payment_sdk_listrenderer_selected_item))
        } else {
            view.background = null
        }

        return buildView(view, position)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val rawView = super.getView(position, convertView, parent) as TextView
        // A new FontFitTextView is created on each call, so the framework view only lends its
        // paddings and convertView is not reused.
        val view = FontFitTextView(context)
        //update padding for normal view
        view.setPadding(GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding),
                    rawView.paddingTop,
                    rawView.paddingRight, rawView.paddingBottom)
        return  buildView(view, position)
    }

    private fun buildView(view : TextView, position: Int) : View {
        // key must parse as an integer, or toInt throws NumberFormatException. Key 0 means no
        // delay, 1 means a single delay, and any other key, such as 3, uses the N-delay message
        // with the item's value filled in.
        when (items.get(position).key.toInt()) {
            0 -> view.setText(context.getString(R.string.payment_sdk_first_installment_no_delay))
            1 -> view.setText(context.getString(R.string.payment_sdk_first_installment_1_delay))
            else -> view.setText(context.getString(R.string.payment_sdk_first_installment_N_delay, items.get(position).value))
        }
        return view
    }

    class FontFitTextView : AppCompatTextView {
        // Represents the max text size allowed in pixels
        private var maxSize = 45F

        /**
         * Scratch paint used only for measuring trial sizes, so the search never touches the
         * view's own paint.
         */
        private var mTestPaint: Paint = Paint()

        constructor(context: Context?) : super(context!!) {
            initialise()
        }

        constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs) {
            initialise()
        }

        private fun initialise() {
            mTestPaint!!.set(this.paint)
        }

        /**
         * Разстяга textSize така че текста да се вклини в ширината, без да пипа паддингите.
         * Алгоритъма е lo-hi binary search в границите [2..maxSize].
         *
         * @param text      text
         * @param textWidth width в пиксели
         */
        private fun refitText(text: String, textWidth: Int) {

            // With no width yet, such as before layout, the text size is left unchanged.
            if (textWidth <= 0)
                return

            //available width without paddingLeft and paddingRight
            val targetWidth = textWidth - this.paddingLeft - this.paddingRight

            // If the paddings leave no width, every trial size counts as too big and the size ends
            // at 2 px.
            var lo = 2f
            var hi = maxSize
            val threshold = 0.5f // How close we have to be

            // Copied again on each fit so measurements use the view's current typeface and style.
            mTestPaint!!.set(this.paint)

            // Example with maxSize 45: the first trial is 23.5. If the text is at least
            // targetWidth wide, 23.5 becomes the upper bound, and otherwise it becomes the lower
            // bound. Halving the 43 px gap until it is at most 0.5 takes seven rounds.
            while(lo + threshold < hi) {
                val size = (hi + lo) / 2
                mTestPaint!!.textSize = size
                if (mTestPaint!!.measureText(text) >= targetWidth)
                    hi = size // too big
                else
                    lo = size // too small
            }
            // Use lo so that we undershoot rather than overshoot
            setTextSize(TypedValue.COMPLEX_UNIT_PX, lo)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)

            // Fits against the full width offered by the measure spec and then claims that width,
            // keeping the height from the normal measure.
            val parentWidth = MeasureSpec.getSize(widthMeasureSpec)
            val height = measuredHeight

            refitText(this.text.toString(), parentWidth)
            this.setMeasuredDimension(parentWidth, height)
        }

        override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
            refitText(text.toString(), this.width)
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            // Refits only when the width changes, since height does not affect the fit.
            if (w != oldw)
                refitText(this.text.toString(), w)
        }
    }

}
