/*
 * Accepts an expiry given as MM/yyyy only if it parses and its month is not earlier than the
 * current month. isValid parses the input, and getCurrentDate builds the comparison point.
 */
package com.ixleria.sdk.engine.paymentForm.rule

import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * Lyra expiration date rule
 *
 * @constructor Create empty Lyra expiration date rule
 */
internal class LyraExpirationDateRule : BaseRule {

    override fun validate(text: String): Boolean {
        return isValid(text)
    }

    override fun copyRule(): BaseRule {
        return LyraExpirationDateRule()
    }

    /**
     * Validate date format and if date is not old
     */
    private fun isValid(input: String) : Boolean{
        // A month written without its leading zero gives six characters, and anything after the
        // year more than seven, so both are rejected before parsing.
        if (input.length != 7) {
            return false
        }

        // Parsing yields the first day of the given month at midnight, matching the point
        // getCurrentDate returns.
        val sdf = SimpleDateFormat("MM/yyyy")
        // Strict, so a month above 12 is rejected instead of rolling into the next year
        sdf.isLenient = false
        val inputDate:Date = try {
            sdf.parse(input)
        } catch (e: ParseException){
            return false
        }

        val currentDate = getCurrentDate()

        // Since both dates fall on the first of a month at midnight, the current month is not
        // before itself and passes; only earlier months fail.
        if (inputDate.before(currentDate)) return false

        return true
    }

    /**
     * Get current date
     *
     * @return current date
     */
    private fun getCurrentDate(): Date {
        val calendarObj = Calendar.getInstance()

        val currentMonth = calendarObj.get(Calendar.MONTH)
        val currentYear = calendarObj.get(Calendar.YEAR)

        // clear resets day, hour and smaller fields, so the result is midnight on the first of the
        // current month rather than the current instant.
        calendarObj.clear()
        calendarObj.set(Calendar.MONTH, currentMonth)
        calendarObj.set(Calendar.YEAR, currentYear)

        return calendarObj.time
    }
}
