/*
 * Twelve zero-padded month labels; list position plus one equals the month number.
 */
package com.ixleria.sdk.view

internal val MONTHS: List<String> = listOf("01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12")
