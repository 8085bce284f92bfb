/*
 * Keeps the cursor jumping over separator spaces in a formatted card field and reformats any text
 * that fails a subclass's format check. beforeTextChanged records whether the edit position holds
 * a blank, onTextChanged records whether the edit inserted nothing, and afterTextChanged reads
 * both flags to shift the cursor before formatting.
 */
package com.ixleria.sdk.engine.paymentForm.mask.watcher.core

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

abstract class CardFormatWatcher(private val editText: EditText) : TextWatcher {
    internal var nextDigitIsSpace: Boolean = false
    internal var isBackspace: Boolean = false

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        // A change that inserts no characters (count 0) is treated as a deletion.
        isBackspace = count == 0
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        // Guarded because an edit at the very end has no character at start to inspect.
        if (start != s.length) {
            nextDigitIsSpace = s.subSequence(start, start + 1).isBlank()
        }
    }

    override fun afterTextChanged(value: Editable) {
        // Read before the cursor shift below, so the formatter receives the position from before
        // the shift.
        val selectionPosition = editText.selectionStart
        if (nextDigitIsSpace) {
            var selection = if (!isBackspace) {
                editText.selectionStart + 1
            } else {
                editText.selectionStart - 1
            }
            // if the selection will be out of bound.
            if (selection > editText.length() || selection < 0) {
                selection = editText.length()
            }
            editText.setSelection(selection)
        }
        if (!isValidFormat(value.toString())) {
            val resultValue = formatEditTextContent(value, selectionPosition)
            // Replacing the Editable re-enters this watcher, so writing only when the text
            // actually changes keeps the reformat from looping.
            if(value.toString() != resultValue) {
                value.replace(0, value.length, resultValue, 0, resultValue.length)
            }
        }

    }

    internal abstract fun formatEditTextContent(value: Editable, position: Int): String
    internal abstract fun isValidFormat(value: String): Boolean
}
