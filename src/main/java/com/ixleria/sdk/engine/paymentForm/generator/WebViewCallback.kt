/*
 * Callbacks a web view reports through: visibility, success or error with an optional instruction,
 * DCC choice results, redirect errors and receipt closing.
 */
package com.ixleria.sdk.engine.paymentForm.generator

interface WebViewCallback {
    fun onWebviewVisible(visible: Boolean)

    fun onWebViewSuccess(instruction: String)

    fun onWebViewError(webViewErrorResult: String, instruction: String? = null)

    fun onDccChoiceSuccess(dccChoice: String)
    fun onRedirectError(answer: String)
    fun onDccChoiceCancel()
    fun onReceiptClosed(response: String)
}
