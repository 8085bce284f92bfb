/*
 * Extends GenericCallback with hooks for authentication, redirect and receipt steps.
 */
package com.ixleria.sdk.client.core

interface ClientCallback : GenericCallback {
    fun onAuthenticationRequired(instruction: String)
    fun onRedirectRequired(answer: String)
    fun onReceiptRequired(response: String)
}
