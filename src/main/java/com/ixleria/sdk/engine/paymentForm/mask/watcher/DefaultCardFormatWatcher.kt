/*
 * Reformats card numbers into four-character groups and checks typed text against that spacing.
 * Backspace behaviour depends on the isBackspace and nextDigitIsSpace flags from
 * CardFormatWatcher.
 */
package com.ixleria.sdk.engine.paymentForm.mask.watcher

import android.text.Editable
import android.widget.EditText

import com.ixleria.sdk.engine.paymentForm.mask.watcher.core.CardFormatWatcher

internal class DefaultCardFormatWatcher(editText: EditText) : CardFormatWatcher(editText) {

    companion object {
        private val VALIDATE_THREE_SPACES: Regex = Regex("^.{4}?\\s.{4}\\s.{4}\\s.{1,7}\$")
        private val VALIDATE_TWO_SPACES: Regex = Regex("^.{4}?\\s.{4}\\s.{1,4}\$")
        private val VALIDATE_ONE_SPACE: Regex = Regex("^.{4}?\\s.{1,4}\$")
    }

    override fun formatEditTextContent(value: Editable, position: Int): String {
        val tempValue = value.replace(Regex("\\s"), "")

        val result = StringBuilder("")

        tempValue.forEachIndexed { pos, c ->
            when (pos in 4..15 && pos % 4 == 0) {
                true -> result.append(" ")
                else -> {}
            }

            result.append(tempValue[pos])
        }

        var resultValue = result.toString().trim()

        // On a backspace next to a space, the character at index position-1 of the untrimmed
        // builder is dropped, and that replaces the trimmed value.
        if(isBackspace && this.nextDigitIsSpace) {
            resultValue = result.removeRange(position-1,position).toString()
        }

        return resultValue
    }

    /**
     * Up to four characters always pass; longer values must fit one, two or three spaced groups,
     * with a last group of up to seven characters, as formatting yields for 19 digits.
     */
    override fun isValidFormat(value: String): Boolean {
        return when (value.length > 4) {
            true -> value.matches(VALIDATE_THREE_SPACES) or
                    value.matches(VALIDATE_TWO_SPACES) or
                    value.matches(VALIDATE_ONE_SPACE)
            else -> true
        }

    }

}
