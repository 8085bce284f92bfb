/*
 * Android helpers for unit conversion, hiding the keyboard, checking connectivity and locking the
 * orientation. lockScreenOrientation and restoreScreenOrientation share currentOrientation. The
 * lock records the orientation requested before locking and fixes the screen to its current
 * rotation. Restore puts the recorded value back and clears it, so calls belong in
 * lock-then-restore pairs.
 */
package com.ixleria.sdk.util

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.inputmethod.InputMethodManager

class GraphicUtil {
    companion object {

        /**
         * Null means no lock is active. Otherwise it holds the requestedOrientation saved by the
         * first lock, shared by all callers because it lives in the companion object.
         */
        var currentOrientation: Int? = null

        /**
         * Scales by display density, so 10 dp on a density-2 screen gives 20 px; pxToDp divides by
         * the same density.
         */
        fun dpToPx(context: Context, dp: Float): Float =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)

        fun pxToDp(context: Context, px: Int): Float =
            px / context.resources.displayMetrics.density

        fun getDimension(context: Context, idDimens: Int): Int =
            context.resources.getDimension(idDimens).toInt()

        internal fun closeSoftKeyboard(view: View) {
            val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }

        internal fun hasConnectivity(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            val netInfo = cm!!.activeNetworkInfo
            // A network that is still connecting counts as connectivity.
            return netInfo != null && netInfo.isConnectedOrConnecting
        }

        // Lock the screen to landscape or portrait mode (depending on what the physical orientation of the device is)
        internal fun lockScreenOrientation(context: Context) {
            if (context is Activity) {
                // A second lock while one is active is ignored, so the saved value stays the
                // orientation from before the first lock.
                if (currentOrientation == null) {
                    val currentRequestedOrientation = context.requestedOrientation
                    val newOrientation = when (context.windowManager.defaultDisplay.rotation) {
                        Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                        Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                        else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                    context.requestedOrientation = newOrientation
                    currentOrientation = currentRequestedOrientation
                }
            } else {
                // A non-Activity context drops any saved orientation, so a later restore does
                // nothing.
                currentOrientation = null
            }
        }

        // Restore the orientation that was requested before the screen was locked
        internal fun restoreScreenOrientation(context: Context) {
            if (context is Activity) {
                currentOrientation?.let {
                    context.requestedOrientation = it
                    currentOrientation = null
                }
            }
        }
    }
}
