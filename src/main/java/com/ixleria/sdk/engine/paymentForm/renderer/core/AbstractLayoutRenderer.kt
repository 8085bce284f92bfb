/*
 * Base of the layouts that wrap a field renderer's view together with extra views, such as a help
 * button. getFieldRenderer gives the wrapped renderer; a subclass may also override hasFocus to
 * report that renderer's focus.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.widget.LinearLayout

internal abstract class AbstractLayoutRenderer(context: Context) : LinearLayout(context) {

    abstract fun getFieldRenderer(): AbstractRenderer
}
