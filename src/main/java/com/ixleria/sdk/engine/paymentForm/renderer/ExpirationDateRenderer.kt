/*
 * Renders the card expiry date as a text field that takes no typing: gaining focus or a click opens
 * ExpirationDateKeyboardFragment on the given FragmentManager, and the month and year picked there
 * come back through setMonth and setYear. The bound value is "MM/yyyy"; while only one half is
 * picked it is "MM/" or "/yyyy". Every change posts ValidFieldEvent or InvalidFieldEvent when
 * validity flips, and FieldChangeEvent once the date is complete and valid. The keyboard closes
 * when the date is complete, on a touch outside it, or when the field loses focus.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.content.Context
import android.widget.LinearLayout
import androidx.fragment.app.FragmentManager
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.ValidFieldEvent
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.view.ExpirationDateKeyboardFragment
import org.greenrobot.eventbus.EventBus

internal class ExpirationDateRenderer(
    private val context: Context,
    private val binder: Binder,
    field: Field,
    private val fragmentManager: FragmentManager
) : AbstractRenderer(context, binder, field) {

    private val inputLayout: TextInputLayout =
        TextInputLayout(context, null, R.style.PaymentSdkTextInputLayoutAppearance)
    private val inputView: TextInputEditText = TextInputEditText(context)

    /**
     * True while the keyboard fragment is showing; the fragment clears it when it closes itself.
     */
    var isShown: Boolean = false

    private var keyboard: ExpirationDateKeyboardFragment? = null

    /**
     * Last validity seen, used to post events only on transitions; starts false like the text
     * renderers.
     */
    private var previousValidation = false

    /**
     * The bound value, for example "05/2030", "05/" or "".
     */
    val value: String
        get() = binder.value

    init {
        inputLayout.layoutParams =
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.75f)
        inputLayout.isErrorEnabled = true
        inputLayout.hint = label
        inputLayout.id = R.id.payment_sdk_field_expiryDate

        // No key listener means no typing and no soft keyboard; focus and clicks are switched back
        // on so the field can still be reached and tapped.
        inputView.keyListener = null
        inputView.isFocusable = true
        inputView.isFocusableInTouchMode = true
        inputView.isClickable = true
        inputView.isLongClickable = false
        inputView.isCursorVisible = false
        inputView.showSoftInputOnFocus = false
        inputView.setText(binder.value)

        inputView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                openKeyboard()
            } else {
                closeKeyboard()
                if (isValid()) {
                    EventBus.getDefault().post(FieldFocusEvent(this))
                }
                updateErrorStatus()
            }
        }
        // A first tap only gives focus; a tap on the focused field reopens a closed keyboard.
        inputView.setOnClickListener { openKeyboard() }

        inputLayout.addView(inputView)
        inputLayout.tag = this
        inputLayout.isEnabled = !field.readOnly
    }

    override fun getView(): TextInputLayout = inputLayout

    override fun setError(error: CharSequence?) {
        inputLayout.error = error
    }

    override fun getError(): CharSequence? = inputLayout.error

    override fun cleanOnError() {
        // Same policy as the text fields: the value is emptied and a blank error keeps the error
        // state without a message.
        if (field.isClearOnError) {
            bindValue("")
            setError(" ")
        }
    }

    fun setMonth(month: Int) {
        bindValue(month.toString().padStart(2, '0') + "/" + yearPart())
    }

    fun setYear(year: Int) {
        bindValue(monthPart() + "/" + year.toString().padStart(4, '0'))
    }

    /**
     * True once both the month and the year are set.
     */
    fun isCompleted(): Boolean = monthPart().isNotBlank() && yearPart().isNotBlank()

    fun focusNextView() {
        EventBus.getDefault().post(NextFocusEvent(this))
    }

    /**
     * Called by the keyboard's dialog on a touch outside it: the keyboard closes and the field
     * shows its error if the date is not valid.
     */
    fun closeWhenClickOutside() {
        closeKeyboard()
        updateErrorStatus()
    }

    private fun monthPart(): String = value.substringBefore('/', "")

    private fun yearPart(): String = value.substringAfter('/', "")

    private fun bindValue(newValue: String) {
        binder.bind(newValue)
        inputView.setText(binder.value)
        setError(null)

        val isValid = isValid()
        if (previousValidation && !isValid) {
            EventBus.getDefault().post(InvalidFieldEvent(this))
        } else if (!previousValidation && isValid) {
            EventBus.getDefault().post(ValidFieldEvent(this))
        }
        previousValidation = isValid

        if (isCompleted()) {
            if (isValid) {
                EventBus.getDefault().post(FieldChangeEvent(this))
            } else {
                setError(getErrorMessage(context))
            }
        }
    }

    private fun updateErrorStatus() {
        if (!isValid()) {
            setError(getErrorMessage(context))
        } else {
            setError(null)
        }
    }

    /**
     * Does nothing while the keyboard shows, for a read-only field, or once the host has saved its
     * state, when a fragment can no longer be shown.
     */
    private fun openKeyboard() {
        if (isShown || field.readOnly || fragmentManager.isStateSaved) {
            return
        }
        val fragment = ExpirationDateKeyboardFragment()
        fragment.customContext = context
        fragment.renderer = this
        keyboard = fragment
        isShown = true
        fragment.show(fragmentManager, ExpirationDateKeyboardFragment.TAG)
    }

    /**
     * Dismissing is a no-op for a keyboard that already closed itself, and also removes one whose
     * show is still pending.
     */
    private fun closeKeyboard() {
        isShown = false
        try {
            keyboard?.dismissAllowingStateLoss()
        } catch (e: IllegalStateException) {
            // Never attached to a fragment manager: nothing to dismiss
        }
        keyboard = null
    }
}
