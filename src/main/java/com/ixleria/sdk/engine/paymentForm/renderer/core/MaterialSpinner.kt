/*
 * Spinner for list fields that draws its own underline, drop-down arrow, floating label and error
 * text instead of the platform background. When a hint is set, it becomes row 0 in front of the
 * adapter's rows, so adapter item n is spinner row n + 1: the closed spinner shows the hint while
 * that row is selected, and the hint floats above the row once an item is chosen. setSelection
 * takes spinner rows, while the item-selected listener and getItemAtPosition count adapter items,
 * the hint row being -1. The hint row is
 * offered in the drop-down list only while isDropDownHintViewDisplayed is true; otherwise it is
 * collapsed and cannot be picked. Sizes are in pixels; a thickness is the underline's height.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListAdapter
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R

class MaterialSpinner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Spinner(context, attrs) {

    private var hintText: CharSequence? = null
    private var errorText: CharSequence? = null

    /**
     * Whether the hint row can be picked from the drop-down list, which lets an optional field go
     * back to no value.
     */
    var isDropDownHintViewDisplayed: Boolean = true
        private set

    /**
     * Text size of the floating label, in pixels.
     */
    var hintTextSize: Int = sp(12f).toInt()
        set(value) {
            field = value
            applyPadding()
            invalidate()
        }

    private var thickness = 1f
    private var thicknessError = 2f
    private var arrowSize = dp(12f)
    private var floatingLabelColor = Color.GRAY
    private val errorColor = ContextCompat.getColor(context, R.color.payment_sdk_input_error_message)
    private val errorTextSize = sp(12f)
    private val spacing = dp(4f)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val arrowPath = Path()

    init {
        // The underline, arrow and labels are drawn in onDraw, which a ViewGroup skips unless told
        // otherwise.
        background = null
        setWillNotDraw(false)
        applyPadding()
    }

    fun setHint(hint: CharSequence?) {
        hintText = hint
        notifyHintChanged()
    }

    fun getHint(): CharSequence? = hintText

    fun setIsDropDownHintViewDisplayed(displayed: Boolean) {
        isDropDownHintViewDisplayed = displayed
        notifyHintChanged()
    }

    fun setThickness(thickness: Float) {
        this.thickness = thickness
        applyPadding()
        invalidate()
    }

    fun setThicknessError(thicknessError: Float) {
        this.thicknessError = thicknessError
        applyPadding()
        invalidate()
    }

    /**
     * Colours the floating label, the hint row's text, the underline and the arrow.
     */
    fun setFloatingLabelColor(color: Int) {
        floatingLabelColor = color
        (selectedView as? TextView)?.let { if (it.tag === HINT_TAG) it.setTextColor(color) }
        invalidate()
    }

    /**
     * A size of 0 hides the arrow.
     */
    fun setArrowSize(size: Float) {
        arrowSize = size
        applyPadding()
        invalidate()
    }

    /**
     * A non-null error draws the underline in the error colour at the error thickness, and a
     * non-blank one also writes the text under it.
     */
    fun setError(error: CharSequence?) {
        errorText = error
        invalidate()
    }

    fun getError(): CharSequence? = errorText

    override fun setOnItemSelectedListener(listener: OnItemSelectedListener?) {
        super.setOnItemSelectedListener(listener?.let {
            object : OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) =
                    it.onItemSelected(parent, view, position - hintOffset, id)

                override fun onNothingSelected(parent: AdapterView<*>?) = it.onNothingSelected(parent)
            }
        })
    }

    override fun getItemAtPosition(position: Int): Any? = super.getItemAtPosition(position + hintOffset)

    private val hintOffset: Int
        get() = if (hintText != null) 1 else 0

    override fun setAdapter(adapter: SpinnerAdapter?) {
        super.setAdapter(adapter?.let { HintAdapter(it) })
    }

    private fun notifyHintChanged() {
        (adapter as? HintAdapter)?.notifyDataSetChanged()
        invalidate()
    }

    /**
     * Room above the row for the floating label, on the right for the arrow, and below for the
     * underline and the error text.
     */
    private fun applyPadding() {
        val top = hintTextSize + spacing
        val right = if (arrowSize > 0f) arrowSize + 2 * spacing else 0f
        val bottom = spacing + maxOf(thickness, thicknessError) + spacing + errorTextSize + spacing
        setPadding(0, top.toInt(), right.toInt(), bottom.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val hasError = errorText != null
        val lineColor = if (hasError) errorColor else floatingLabelColor

        // underline
        val lineTop = (height - paddingBottom).toFloat() + spacing
        val lineHeight = if (hasError) thicknessError else thickness
        paint.color = lineColor
        canvas.drawRect(0f, lineTop, width.toFloat(), lineTop + lineHeight, paint)

        // error text
        if (!errorText.isNullOrBlank()) {
            textPaint.color = errorColor
            textPaint.textSize = errorTextSize
            val text = TextUtils.ellipsize(errorText, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
            canvas.drawText(text, 0, text.length, 0f, lineTop + lineHeight + spacing + errorTextSize, textPaint)
        }

        // floating label, only while an item rather than the hint row is selected
        val hint = hintText
        if (hint != null && selectedItemPosition > 0) {
            textPaint.color = floatingLabelColor
            textPaint.textSize = hintTextSize.toFloat()
            val x = (selectedView?.paddingLeft ?: 0).toFloat()
            canvas.drawText(hint, 0, hint.length, x, hintTextSize.toFloat(), textPaint)
        }

        // arrow pointing down, centred on the row
        if (arrowSize > 0f) {
            val right = width - spacing
            val centerY = paddingTop + (height - paddingTop - paddingBottom) / 2f
            arrowPath.reset()
            arrowPath.moveTo(right - arrowSize, centerY - arrowSize / 4)
            arrowPath.lineTo(right, centerY - arrowSize / 4)
            arrowPath.lineTo(right - arrowSize / 2, centerY + arrowSize / 4)
            arrowPath.close()
            paint.color = lineColor
            canvas.drawPath(arrowPath, paint)
        }
    }

    private fun dp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics)

    private fun sp(value: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, value, resources.displayMetrics)

    /**
     * Puts the hint row in front of the wrapped adapter's rows while a hint is set, and follows the
     * wrapped adapter's data changes.
     */
    private inner class HintAdapter(private val wrapped: SpinnerAdapter) : BaseAdapter() {

        init {
            wrapped.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() = notifyDataSetChanged()
                override fun onInvalidated() = notifyDataSetInvalidated()
            })
        }

        private val offset: Int
            get() = if (hintText != null) 1 else 0

        private fun isHintRow(position: Int) = offset == 1 && position == 0

        override fun getCount(): Int = wrapped.count + offset

        override fun getItem(position: Int): Any? =
            if (isHintRow(position)) hintText else wrapped.getItem(position - offset)

        override fun getItemId(position: Int): Long = position.toLong()

        override fun areAllItemsEnabled(): Boolean = false

        override fun isEnabled(position: Int): Boolean = when {
            isHintRow(position) -> isDropDownHintViewDisplayed
            wrapped is ListAdapter -> wrapped.isEnabled(position - offset)
            else -> true
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
            if (isHintRow(position)) hintView(false)
            else wrapped.getView(position - offset, reusable(convertView), parent)

        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
            if (isHintRow(position)) hintView(true)
            else wrapped.getDropDownView(position - offset, reusable(convertView), parent)

        /**
         * A recycled hint row is never handed to the wrapped adapter, which expects its own views.
         */
        private fun reusable(convertView: View?): View? = if (convertView?.tag === HINT_TAG) null else convertView

        private fun hintView(dropDown: Boolean): View {
            if (dropDown && !isDropDownHintViewDisplayed) {
                // Collapsed row: present so positions stay aligned, but zero high
                return View(context).apply {
                    tag = HINT_TAG
                    layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0)
                }
            }
            return TextView(context).apply {
                tag = HINT_TAG
                text = hintText
                setTextColor(floatingLabelColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER_VERTICAL
                setSingleLine()
                ellipsize = TextUtils.TruncateAt.END
                if (dropDown) {
                    minHeight = dp(48f).toInt()
                    val horizontal = dp(16f).toInt()
                    setPadding(horizontal, 0, horizontal, 0)
                    layoutParams = AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT
                    )
                }
            }
        }
    }

    private companion object {
        /**
         * Marks the views built for the hint row.
         */
        val HINT_TAG = Any()
    }
}
