/*
 * Reformats card numbers into groups of four, six and the remainder, and validates that spacing
 * while the user types.
 */
package com.ixleria.sdk.engine.paymentForm.mask.watcher

import android.text.Editable
import android.widget.EditText

import com.ixleria.sdk.engine.paymentForm.mask.watcher.core.CardFormatWatcher

internal class AmexCardFormatWatcher(editText: EditText) : CardFormatWatcher(editText) {

    companion object {
        private val VALIDATE_TWO_SPACES: Regex = Regex("^.{4}?\\s.{6}\\s.+\$")
        private val VALIDATE_ONE_SPACE: Regex = Regex("^.{4}?\\s.{1,6}\$")
    }

    override fun formatEditTextContent(value: Editable, position: Int): String {
        val tempValue = value.replace(Regex("\\s"), "")

        val result = StringBuilder("")

        tempValue.forEachIndexed { pos, c ->

            when (pos) {
                // A space goes before indexes 4 and 10: 378282246310005 becomes 3782 822463 10005.
                4, 10 -> result.append(" ")
            }

            result.append(tempValue[pos])
        }

        var resultValue = result.toString().trim()

        // On a backspace next to a space, the single character at index position-1 of the
        // untrimmed result is removed, and that replaces the trimmed value.
        if(isBackspace && this.nextDigitIsSpace) {

            resultValue = result.removeRange(position-1,position).toString()
        }

        return resultValue
    }

    /**
     * Up to four characters always pass; longer values need a space after the fourth, then six
     * characters before any second space.
     */
    override fun isValidFormat(value: String): Boolean {
        return when (value.length > 4) {
            true -> value.matches(VALIDATE_TWO_SPACES) or value.matches(VALIDATE_ONE_SPACE)
            else -> true
        }

    }

}
