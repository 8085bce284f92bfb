/*
 * Callbacks passing 3DS instructions, redirect answers and receipt responses onward as strings.
 */
package com.ixleria.sdk.view

internal interface FragmentCallback {
    fun load3DS(instruction: String)
    fun loadRedirect(answer: String)
    fun loadReceipt(response: String)
}
