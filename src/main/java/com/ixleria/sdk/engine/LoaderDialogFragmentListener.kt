/*
 * Tells the implementer that the loader dialog fragment was re-created, so it can rebind it.
 */
package com.ixleria.sdk.engine

import com.ixleria.sdk.view.LoaderDialogFragment

interface LoaderDialogFragmentListener {
    fun onLoaderDialogFragmentRecreated(loaderDialogFragment: LoaderDialogFragment)

}
