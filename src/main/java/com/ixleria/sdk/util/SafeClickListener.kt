/*
 * Click listener that drops repeated clicks: a click that comes less than SAFE_CLICK_INTERVAL ms
 * after the last one it let through is ignored, so a double tap does not run an action twice.
 * setSafeOnClickListener installs it, either as view.setSafeOnClickListener { } or as
 * setSafeOnClickListener(view) { }.
 */
package com.ixleria.sdk.util

import android.os.SystemClock
import android.view.View

internal const val SAFE_CLICK_INTERVAL = 1000L

/**
 * Each listener keeps its own last-click time, so clicks on two different views do not block each
 * other. The first click always passes.
 */
private class SafeClickListener(private val onSafeClick: (View) -> Unit) : View.OnClickListener {

    private var lastClickTime: Long? = null

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        if (last != null && now - last < SAFE_CLICK_INTERVAL) {
            return
        }
        lastClickTime = now
        onSafeClick(v)
    }
}

internal fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) {
    setOnClickListener(SafeClickListener(onSafeClick))
}

/**
 * Same as the extension, for callers that pass the view as an argument. The JVM name differs
 * because both compile to a static method taking (View, Function1).
 */
@JvmName("setSafeOnClickListenerOn")
internal fun setSafeOnClickListener(view: View, onSafeClick: (View) -> Unit) {
    view.setSafeOnClickListener(onSafeClick)
}
