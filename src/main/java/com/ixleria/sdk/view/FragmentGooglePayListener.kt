/*
 * Notifies a listener whenever a GooglePayFragment instance has been recreated.
 */
package com.ixleria.sdk.view

internal interface FragmentGooglePayListener {
    fun onGooglePayFragmentRecreated(googlePayFragment: GooglePayFragment)
}
