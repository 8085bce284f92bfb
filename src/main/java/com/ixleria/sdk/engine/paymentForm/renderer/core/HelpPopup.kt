/*
 * Builds a small "?" button for a renderer and, on click, shows a full-screen popup whose body is
 * inflated from the parent renderer's helpLayoutId. The popup closes through its close button or a
 * tap on its background, and every dismissal calls back parentRenderer.closeHelp. Clicks go
 * through setSafeOnClickListener, and increaseButtonHitArea widens the button's touch area once
 * the button has been laid out.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TouchDelegate
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener

/**
 * HelpPopup allows to display the Help button and the help popup on click.
 * The popup content is provided by the parent renderer.
 */
internal class HelpPopup(val context: Context, private val parentRenderer: AbstractRenderer, id: Int) {
    
    /**
     * Created eagerly and styled in init; the id passed to the constructor is assigned last, so
     * the button carries the caller's id.
     */
    var button = Button(this.context)
    
    init {
        button.layoutParams = buildHelpButtonLayout()
        button.text = "?"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            button.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        button.textSize = 10F
        button.setTextColor(ContextCompat.getColor(context, R.color.payment_sdk_gray))
        button.background = ContextCompat.getDrawable(context, R.drawable.payment_sdk_helpbutton)
        
        setSafeOnClickListener(button) {
            openHelpPopup()
        }
        
        button.id = id
    }
    
    /**
     * Width, height, left margin and top margin come from dimension resources; only the bottom
     * margin can be overridden, and it defaults to the same margin dimension.
     */
    internal fun buildHelpButtonLayout(bottomMargin: Int = GraphicUtil.getDimension(
        context,
        R.dimen.payment_sdk_help_button_margin)
    ): LinearLayout.LayoutParams {
        
        val width = GraphicUtil.getDimension(
            context,
            R.dimen.payment_sdk_help_button_width)
        val height = GraphicUtil.getDimension(
            context,
            R.dimen.payment_sdk_help_button_height)
        
        val helpButtonLayout = LinearLayout.LayoutParams(width, height)
        helpButtonLayout.gravity = Gravity.CENTER
        helpButtonLayout.leftMargin = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin)
        helpButtonLayout.bottomMargin = bottomMargin
        helpButtonLayout.topMargin = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_margin)
        
        return helpButtonLayout
    }
    
    private fun openHelpPopup() {
        // Each click inflates a fresh popup frame and a fresh copy of the help content, so no
        // views are shared between openings.
        val popupView = LayoutInflater.from(context).inflate(R.layout.payment_sdk_help_popup, null)
        
        val content = LayoutInflater.from(context).inflate(parentRenderer.getHelpLayoutId(), null)
        val container = popupView.findViewById<View>(R.id.helpContent) as FrameLayout
        container.addView(content)
        
        // create the popup window
        val popupWindow = PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        popupWindow.animationStyle = R.style.PaymentSdkPopupWindowAnimationFadeinFadeout
        // Focusable with outside touches off, so the popup takes input while shown; because it
        // fills the screen, taps on its background are handled by backgroundHelpLayout below.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = false
        popupWindow.update()
        
        // The keyboard is closed before the popup appears over the parent renderer's view.
        GraphicUtil.closeSoftKeyboard(parentRenderer.view)
        
        popupWindow.showAtLocation(parentRenderer.view, Gravity.CENTER, 0, 0)
        
        // Every dismissal goes through this listener, whether from the close button, a background
        // tap or a back press, so closeHelp runs once per opening.
        popupWindow.setOnDismissListener {
            parentRenderer.closeHelp()
        }
        
        // button close inside the popup
        val closeButton = popupView.findViewById(R.id.buttonHelpClose) as View
        setSafeOnClickListener(closeButton) {
            popupWindow.dismiss()
        }
        
        // dismiss popup on background click
        val backgroundLayout = popupView.findViewById(R.id.backgroundHelpLayout) as View
        setSafeOnClickListener(backgroundLayout) {
            popupWindow.dismiss()
        }
    }
    
    /**
     * It allows to increase the help button's hitArea (by overlapping)
     *
     * waiting 1 second for help button will be displayed before to catching its coordinates
     */
    internal fun increaseButtonHitArea(layout: View) {
        // Widens the button's hit rectangle by this dimension on every side and registers it as
        // the layout's TouchDelegate. The 1000 ms wait gives the button time to be laid out,
        // because its hit rect is empty before layout. getHitRect reports coordinates in the
        // button's parent, so the delegate lines up only when layout is that parent, and it
        // replaces any earlier delegate on layout.
        val valueToIncrease = GraphicUtil.getDimension(context, R.dimen.payment_sdk_help_button_increased_area)
        layout.postDelayed({
            val rect = Rect()
            button.getHitRect(rect)
            rect.top -= valueToIncrease
            rect.left -= valueToIncrease
            rect.bottom += valueToIncrease
            rect.right += valueToIncrease
            layout.touchDelegate = TouchDelegate(rect, button)
        }, 1000)
    }
}
