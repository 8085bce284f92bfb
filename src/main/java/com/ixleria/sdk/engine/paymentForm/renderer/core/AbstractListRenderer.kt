/*
 * Shows a list field as a dropdown spinner whose rows are the field's items, and keeps the
 * binder's value in step with the chosen item. After construction, initRenderer must run once: it
 * builds the adapter, restores a selection from the binder value or the field default, installs
 * the touch, selection and focus listeners, and sets the enabled state. Each later selection binds
 * the item key, checks the rules again, shows or clears the error and posts valid, invalid or
 * next-focus events on the default EventBus. The default selection handling casts the adapter to
 * ItemAdapter, so a replacement adapter must be one too.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.ValidFieldEvent
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Item
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger
import org.greenrobot.eventbus.EventBus

internal abstract class AbstractListRenderer(private var context: Context, internal var binder: Binder, private var _field: Field) : AbstractRenderer(context, binder, _field) {

    override val view: MaterialSpinner = MaterialSpinner(context)
    override fun getView(): MaterialSpinner = view
    /**
     * Assigned by initAdapter; reading it before initRenderer runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var adapter: ArrayAdapter<Item>
    /**
     * Row view last reported by onItemSelected; setError recolours it when it is a TextView.
     */
    private var viewSelected: View? = null

    /**
     * Subclasses may override this to build another adapter, but they must still assign the
     * adapter property, since initRenderer reads it rather than the return value.
     */
    open fun initAdapter(): ArrayAdapter<Item> {
        adapter = ItemAdapter(context, field.values, field.getName())
        return adapter
    }

    internal fun initRenderer() {
        initAdapter()
        view.setAdapter(adapter)
        view.setHint(label)
        view.setIsDropDownHintViewDisplayed(!field.isRequired)
        view.hintTextSize = GraphicUtil.getDimension(context, R.dimen.payment_sdk_ms_hint_text_size)
        view.setThickness(1.5f)
        view.setContentDescription(getContentDescription())
        // A binder value that matches an item key takes priority, so the field default is used
        // only when nothing matches.
        val boundItem = field.values.firstOrNull { item -> item.key.equals(binder.value) }
        if (boundItem != null) {
            val itemFromAdapter = getItemFromAdapter(boundItem.key)
            if (itemFromAdapter != null) {
                setSelection(adapter.getPosition(itemFromAdapter))
            }

        } else {

            if (!field.defaultValue.isNullOrEmpty()) {
                try {
                    val item = field.defaultItem
                    // A null defaultItem makes the !! throw; the catch below logs a warning and
                    // leaves both the selection and the binder unchanged.
                    val defaultItemFromAdapter = getItemFromAdapter(item!!.key)
                    // With no hint row and more than one item, an unknown default selects the
                    // first item. Otherwise ArrayAdapter.getPosition(null) gives -1, which
                    // setSelection shifts to row 0, the hint row.
                    if (defaultItemFromAdapter == null && !view.isDropDownHintViewDisplayed && adapter.count > 1) setSelection(0)
                    else setSelection(adapter.getPosition(defaultItemFromAdapter))
                    // The selection listener is attached only further down, so the default string
                    // is bound here directly.
                    binder.bind(field.defaultValue!!)
                } catch (e: Exception) {
                    SdkLogger.warning(this.javaClass.toString(), "DefaultValue '" + field.defaultValue + "' doesn't correspond to a value from values " + field.values)
                }

            }
        }
        view.setTag(this)
        view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_graylyra))
        // Listeners are attached after the initial selection has been set; each listener skips
        // validation on its first callback.
        this.onItemSelectedListener()
        this.onFocusChangeListener()

        this.onTouchListener()

        // Fixed height of 80 dp, converted to pixels.
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GraphicUtil.dpToPx(context, 80f).toInt())
        view.setLayoutParams(params)

        // A required field with only one value has no real choice, so it is locked, drawn without
        // an arrow and preselected. Read-only fields are locked too but keep their current
        // selection.
        if (field.isRequired && field.values.size == 1) {
            view.setEnabled(false)
            view.setArrowSize(0f)
            setSelection(0)
        } else {
            if (_field.readOnly) {
                view.setEnabled(false)
                view.setArrowSize(0f)
            } else {
                view.setEnabled(true)
                view.setArrowSize(GraphicUtil.dpToPx(context, 12f))
            }
        }
    }

    protected fun setSelection(position: Int) {
        // When a hint is shown it takes position 0, so item positions are shifted by one
        if (view.getHint() != null) {
            // Example: with a hint, adapter item 2 becomes spinner row 3.
            view.setSelection(position + 1)
            onSelectedItemPosition(position)
        } else {
            view.setSelection(position)
            onSelectedItemPosition(position)
        }
    }

    private fun onTouchListener() {
        view.setOnTouchListener { _, _ ->
            GraphicUtil.closeSoftKeyboard(view)
            false
        }
    }

    private fun onItemSelectedListener() {
        view.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            // Until the first callback of either kind has run, a callback only updates the binder
            // and the row position. It sets no error and posts no event, so the spinner's own
            // initial selection does not mark the field invalid.
            var isInitialized = false
            override fun onNothingSelected(parent: AdapterView<*>?) {
                // Losing the selection clears the bound value. After the first callback, the error
                // text is cleared and a validity event is posted.
                binder.bind("")
                if (isInitialized) {
                    setError(null)
                    if (!isValid()) {
                        EventBus.getDefault().post(InvalidFieldEvent(this@AbstractListRenderer))
                    } else if (isValid()) {
                        EventBus.getDefault().post(ValidFieldEvent(this@AbstractListRenderer))
                    }
                }

                isInitialized = true
            }


            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                viewSelected = view
                val selectedItem = parent!!.getItemAtPosition(position)
                // A row that is not an Item, such as the hint row, binds an empty string and gets
                // the list-item left padding.
                if (selectedItem != null && selectedItem is Item) {
                    binder.bind(selectedItem.key)
                } else {
                    view?.setPadding(GraphicUtil.getDimension(context, R.dimen.payment_sdk_list_item_left_padding), view.paddingTop, view.paddingRight, view.paddingBottom)
                    binder.bind("")
                }
                onSelectedItemPosition(position)

                if (isInitialized) {
                    val isValid = this@AbstractListRenderer.isValid()
                    setError(null)
                    if (!isValid) {
                        setError(getErrorMessage(context))
                        EventBus.getDefault().post(InvalidFieldEvent(this@AbstractListRenderer))
                    } else if (isValid) {
                        EventBus.getDefault().post(ValidFieldEvent(this@AbstractListRenderer))
                    }
                    // Focus moves on only after a valid choice made while this spinner has focus.
                    if (isValid && this@AbstractListRenderer.view.hasFocus()) {
                        EventBus.getDefault().post(NextFocusEvent(this@AbstractListRenderer))
                    }

                }
                isInitialized = true
            }
        })
    }

    /**
     * The position is an adapter item index; the hint row is -1.
     */
    internal open fun onSelectedItemPosition(position: Int) {
        val itemAdapter = adapter as ItemAdapter
        itemAdapter.selectedItemPosition = position
    }

    /**
     * Linear scan that returns the first item with this key, or null when there is none or the
     * adapter is empty.
     */
    internal fun getItemFromAdapter(key: String): Item? {
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i)?.key == key)
                return adapter.getItem(i)
        }
        return null
    }

    /**
     * A non-null error turns the floating label and the selected row's text to the error colour. A
     * null error restores only the label colour.
     */
    override fun setError(error: CharSequence?) {
        view.setError(error)
        if (error != null) {
            view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_input_error_message))
            viewSelected?.let {
                if (viewSelected is TextView) (viewSelected as TextView).setTextColor(ContextCompat.getColor(context, R.color.payment_sdk_input_error_message))
            }
        } else
            view.setFloatingLabelColor(ContextCompat.getColor(context, R.color.payment_sdk_graylyra))

    }

    override fun getError(): CharSequence? {
        return view.getError()
    }

    private fun onFocusChangeListener() {
        view.setFocusable(true)
        view.setFocusableInTouchMode(true)
        // On blur, the underline thins and the value is checked again: a valid field posts
        // FieldFocusEvent, and an invalid one shows its message. On focus, the keyboard closes, an
        // event is posted only when a row is selected, and the underline thickens. The simulated
        // click makes the focusing touch act as a click.
        view.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                view.setThickness(1.5f)
                view.setThicknessError(1.5f)
                setError(null)
                if (isValid())
                    EventBus.getDefault().post(FieldFocusEvent(this@AbstractListRenderer))
                else
                    setError(getErrorMessage(context))
            } else {
                GraphicUtil.closeSoftKeyboard(view)
                if (view.getSelectedItemPosition() != -1) {
                    EventBus.getDefault().post(FieldFocusEvent(this@AbstractListRenderer))
                }
                view.setThickness(2f)
                view.setThicknessError(2f)
                v.performClick()
            }

        }
    }

    override fun cleanOnError() {
        if (field.isClearOnError)
            // Position -1 clears the selection directly, without the hint shift that setSelection
            // applies. Only fields flagged to clear on error are affected.
            view.setSelection(-1)
    }
}
