/*
 * Renders one text field of a payment form as a Material TextInputLayout that wraps a
 * TextInputEditText, and keeps the field's Binder in step with what the user types. Every edit
 * goes through the text watcher, which enforces a max-length rule, passes the text to binder.bind
 * and posts ValidFieldEvent or InvalidFieldEvent only when validity flips. Focus loss, the Done
 * and Next keys, and a delayed auto-validation Runnable on the main-thread handler each recheck
 * validity, then either post an event or show the error message. Subclasses hook in through
 * afterTouchListenerCalled, afterFocusChangeListenerCalled and getAutoValidationAction, and opt
 * into auto-validation by overriding autoValidated.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.ValidFieldEvent
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil
import org.greenrobot.eventbus.EventBus

internal abstract class AbstractTextRenderer(
    private val context: Context,
    internal val binder: Binder,
    field: Field
) : AbstractRenderer(context, binder, field) {
    
    /**
     * The layout is the renderer's public view; init adds inputView into it, tags it with this
     * renderer and disables it when the field is read-only.
     */
    override val view: TextInputLayout = TextInputLayout(context, null, R.style.PaymentSdkTextInputLayoutAppearance)
    override fun getView(): TextInputLayout = view
    internal val inputView: TextInputEditText = TextInputEditText(context)
    /**
     * Hint shown inside the edit text only while it has focus; init fills it once from
     * getPlaceholder().
     */
    private var placeholder = ""
    /**
     * Stays false until the first afterTextChanged call has finished, so that first change never
     * schedules auto-validation.
     */
    private var contentInitialized = false
    
    protected open val autoValidated: Boolean = false
    
    /**
     * Main-looper handler that holds the single pending autoValidation Runnable; every post is
     * preceded by removeCallbacks, so at most one is queued.
     */
    private var handler: Handler = Handler(Looper.getMainLooper())
    /**
     * Runtime switch checked before scheduling: autoValidated decides whether a subclass uses
     * auto-validation at all, and this flag can turn it off per instance.
     */
    var autoValidationActivated : Boolean = true
    
    init {
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            GraphicUtil.dpToPx(context, 50f).toInt())
        view.layoutParams = layoutParams
        
        initTextInputLayout()
        // The bound value is set before the text watcher is attached, so this initial text
        // triggers no validation events.
        inputView.setText(binder.value)
        onTextChangedListener()
        onFocusChangeListener()
        onEditorActionListener()
        onTouchActionListener()
        view.addView(inputView)
        inputView.contentDescription = getContentDescription()
        placeholder = getPlaceholder()
        /* Autofill (introduced in Android 8.0 [api >= 26]) is disabled for this field */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            inputView.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }
        view.setErrorTextColor(ColorStateList.valueOf(ContextCompat.getColor(context,
            R.color.payment_sdk_input_error_message)))
        
        // Prevent the fullscreen extract UI of the keyboard
        inputView.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
        // Stores this renderer on the view so it can be recovered from the view through its tag.
        view.tag = this
        view.isEnabled = !field.readOnly
    }
    
    override fun cleanOnError() {
        // Only fields flagged to clear on error lose their text; the text is cleared first so the
        // watcher's setError(null) runs before the single-space error, which keeps the layout in
        // its error state without a visible message.
        if (field.isClearOnError) {
            inputView.text = null
            setError(" ")
        }
    }
    
    override fun setError(errorText: CharSequence?) {
        view.error = errorText
    }
    
    override fun getError(): CharSequence? {
        return view.error
    }
    
    private fun onEditorActionListener() {
        // DONE and NEXT are handled the same way: bind the typed text, then either post
        // FieldChangeEvent and cancel any pending auto-validation, or show the error.
        inputView.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    binder.bind(v.text.toString())
                    if (isValid()) {
                        EventBus.getDefault().post(FieldChangeEvent(this))
                        handler.removeCallbacks(autoValidation)
                    } else {
                        updateErrorStatus()
                    }
                }
                EditorInfo.IME_ACTION_NEXT -> {
                    binder.bind(v.text.toString())
                    if (isValid()) {
                        EventBus.getDefault().post(FieldChangeEvent(this))
                        handler.removeCallbacks(autoValidation)
                    } else {
                        updateErrorStatus()
                    }
                }
            }
            // Returning false leaves the action unconsumed, so the editor's default behaviour for
            // the key still runs.
            false
        }
    }
    
    private fun onTouchActionListener() {
        inputView.setOnClickListener { afterTouchListenerCalled() }
    }
    
    protected open fun afterTouchListenerCalled() {
        //do nothing
    }
    
    /**
     * Shows getErrorMessage when the field is invalid and clears the error otherwise; focus loss,
     * the editor keys and the auto-validation Runnable all call it.
     */
    fun updateErrorStatus() {
        if (!isValid()) {
            setError(getErrorMessage(context))
        } else {
            setError(null)
        }
    }
    
    private fun onFocusChangeListener() {
        inputView.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                inputView.hint = ""
                if (isValid()) {
                    EventBus.getDefault().post(FieldFocusEvent(this))
                    handler.removeCallbacks(autoValidation)
                }
                updateErrorStatus()
            } else {
                inputView.error = null
                inputView.hint = placeholder
                // A blank field gains focus without posting anything; a field that already holds
                // text posts FieldFocusEvent.
                if (!inputView.text!!.isBlank()) {
                    EventBus.getDefault().post(FieldFocusEvent(this))
                }
                // The keyboard request runs 500 ms after focus arrives and targets the layout's
                // edit text, which is inputView once init has added it.
                inputView.postDelayed({
                    val keyboard = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    keyboard.showSoftInput(view.editText!!, 0)
                }, 500)
            }
            
            afterFocusChangeListenerCalled(hasFocus)
        }
    }
    
    /**
     * It allows subclasses to execute additional code after onFocusChangeListener()
     */
    protected open fun afterFocusChangeListenerCalled(hasFocus: Boolean) {
        // Do nothing
    }
    
    private fun initTextInputLayout() {
        val textInputLayoutLayoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        view.layoutParams = textInputLayoutLayoutParams
        view.isErrorEnabled = true
        view.hint = label
    }
    
    private fun onTextChangedListener() {
        inputView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                /* Do nothing */
            }
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                /* Do nothing */
            }
            
            override fun afterTextChanged(value: Editable?) {
                // Max length is checked on the text after the binder's transform, not on the raw
                // text: with a max of 4, a transformed text of 5 characters rolls the edit back to
                // binder.value, or empties it when binder.value already equals the new text.
                // Replacing the Editable fires afterTextChanged again, so the rollback text also
                // passes through this watcher.
                val maxLengthRule = field.rules.firstOrNull { it is LyraMaxLengthRule }
                if (maxLengthRule != null) {
                    val maxLengthInt =
                        (maxLengthRule as LyraMaxLengthRule).maxLength
                    if (binder.bindMethod().transform(value.toString()).length > maxLengthInt) {
                        // replace the value with the previous one to prevent the character to be added in case the max length is reached
                        if (value.toString() == binder.value) {
                            value!!.replace(0, value.toString().length, "")
                        } else {
                            value!!.replace(0, value.toString().length, binder.value)
                        }
                    }
                }
                
                // The text left after any rollback is bound and the error cleared before validity
                // is rechecked.
                binder.bind(value.toString())
                setError(null)
                val isValid = isValid()
                // Events fire only when validity changes: starting from false, the first valid
                // text posts ValidFieldEvent, later valid edits post nothing, and the next invalid
                // edit posts InvalidFieldEvent.
                if (previousValidation && !isValid) {
                    EventBus.getDefault().post(InvalidFieldEvent(this@AbstractTextRenderer))
                } else if (!previousValidation && isValid) {
                    EventBus.getDefault().post(ValidFieldEvent(this@AbstractTextRenderer))
                }
                previousValidation = isValid
                // Auto-validation runs only for subclasses that enable it, never on the first
                // change, and only while this field has focus; each keystroke pushes the check
                // back by 1000 ms.
                if (autoValidated && contentInitialized && inputView.hasFocus()) {
                    autoValidateFieldAfterDelay(1000)
                }
                contentInitialized = true
            }
        })
    }
    
    override fun clearFocus() {
        super.clearFocus()
        this.inputView.clearFocus()
    }
    
    internal open fun autoValidateFieldAfterDelay(delay: Long) {
        // Nothing is scheduled until the bound value reaches the minimum length; rescheduling
        // cancels the earlier Runnable, so only the timer from the last edit fires.
        if (autoValidationActivated && binder.value.length >= getMinLength()) {
            handler.removeCallbacks(autoValidation)
            handler.postDelayed(autoValidation, delay)
        }
    }
    
    /**
     * Uses the validator's min-length rule and falls back to 10 when there is none.
     */
    private fun getMinLength(): Int {
        return (validator.rulesList.firstOrNull { it is LyraMinLengthRule } as LyraMinLengthRule?)?.minLength
            ?: 10
    }
    
    /**
     * Last validity seen by the text watcher, used to detect transitions; starts false.
     */
    var previousValidation: Boolean = false
    
    /**
     * Runs on the main thread after the delay: an invalid value shows its error, and a valid one
     * runs getAutoValidationAction.
     */
    private val autoValidation = Runnable {
        if (!isValid()) {
            updateErrorStatus()
        } else {
            getAutoValidationAction()
        }
    }
    
    /**
     * The default action closes the keyboard and posts NextFocusEvent for this renderer.
     */
    protected open fun getAutoValidationAction() {
        GraphicUtil.closeSoftKeyboard(this.view)
        EventBus.getDefault().post(NextFocusEvent(this))
    }
    
    override fun setFocus() {
        this.inputView.requestFocus()
        // Puts the cursor at the end of the existing text.
        this.inputView.setSelection(this.inputView.length())
    }
}
