/*
 * Shows a full-screen popup of test cards grouped by brand and passes the one the user picks to
 * testCardListener. openTestCardPopup inflates and shows the window centred on view, then adds one
 * button per brand to brandLayout. Tapping a brand logo refills cardLayout with that brand's cards
 * and highlights the button. Tapping a card reports it and closes the popup. Nothing is kept
 * between calls: each opening inflates new views and reloads the cards from assets.
 */
package com.ixleria.sdk.engine.paymentForm.renderer.core

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexboxLayout
import com.ixleria.sdk.R
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.setSafeOnClickListener
import com.ixleria.sdk.util.TestCardHolder

/**
 * Test card popup
 *
 * @constructor Create Test card popup
 */
internal class TestCardPopup(
    val context: Context,
    val view: View,
    private val testCardListener: TestCardListener,
    private val brandList: List<Brand>,
    private val testCardsList: List<String>
) {

    /**
     * Builds and shows a new popup on every call, so calling it twice stacks two windows; all
     * views and listeners below are local to this call.
     */
    @SuppressLint("InflateParams")
    internal fun openTestCardPopup() {
        val layoutInflater = LayoutInflater.from(context)
        // Inflated with a null parent because the PopupWindow, not a view hierarchy, hosts the
        // layout and sets its size.
        val popupView = layoutInflater.inflate(R.layout.payment_sdk_test_card_popup, null)

        val popupWindow = PopupWindow(
            popupView,
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        popupWindow.animationStyle = R.style.PaymentSdkPopupWindowAnimationFadeinFadeout
        // Focusable lets the popup take key events such as back, and with outside touches off,
        // only the close button, back or a card choice dismisses it.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = false
        popupWindow.update()
        popupWindow.showAtLocation(
            view, Gravity.CENTER, 0, 0
        )

        // The card form's keyboard would otherwise stay open over the full-screen popup.
        GraphicUtil.closeSoftKeyboard(view)

        popupWindow.setOnDismissListener {
            popupWindow.dismiss()
        }

        val closeButton = popupView.findViewById<View>(R.id.buttonClose)

        closeButton.setSafeOnClickListener {
            popupWindow.dismiss()
        }

        val cardLayout = popupView.findViewById<LinearLayout>(R.id.cardLayout)
        val brandLayout = popupView.findViewById<FlexboxLayout>(R.id.brandLayout)
        val cardTestSeparator = popupView.findViewById<View>(R.id.cardTestSeparator)
        // Holds every brand button added below so a brand tap can clear the highlight from all of
        // them before highlighting its own.
        val brandLogoList = ArrayList<View>()

        // Hidden until a brand is chosen, since cardLayout is empty before then; INVISIBLE rather
        // than GONE keeps its space reserved.
        cardTestSeparator.visibility = View.INVISIBLE


        // The cards read from assets are narrowed through TestCardHolder by testCardsList, then
        // kept only for brands in brandList, so a brand missing from either list gets no button.
        val testCardList = TestCardHolder.filterTestCardList(
            TestCardHolder.getTestCardFromAssets(context),
            testCardsList
        ).filter {
            brandList.contains(it.brand)
        }

        for (testBrand in testCardList) {
            val button =  buildBrandButton(testBrand.brand, context)
            val buttonLogo = button.findViewById<View>(R.id.testCardLogo)
            // The listener sits on the logo inside the button, while the highlight is set on the
            // whole button view.
            buttonLogo.setSafeOnClickListener {

                cardTestSeparator.visibility = View.VISIBLE

                for (logo in brandLogoList) {
                    logo.background = null
                }

                // Clears the previous brand's cards so only the tapped brand's cards are shown.
                cardLayout.removeAllViews()

                for (card in testBrand.testCards) {

                    val cardView =
                        LayoutInflater.from(context).inflate(
                            R.layout.payment_sdk_test_card_cardlayout,
                            null
                        )

                    // card.detail is tried as the name of a string resource; getIdentifier returns
                    // 0 when no such resource exists, and the raw detail text is then shown
                    // unchanged.
                    var statusTextToSetValue = card.detail

                    val stringResourceId = context.resources.getIdentifier(
                        card.detail,
                        "string",
                        context.packageName
                    )

                    if (stringResourceId != 0) {
                        statusTextToSetValue = context.getString(stringResourceId)
                    }

                    cardView.findViewById<TextView>(R.id.testCardStatusTextView).text =
                        statusTextToSetValue

                    cardView.findViewById<ImageView>(R.id.testCardImageView)
                        .setImageDrawable(ContextCompat.getDrawable(context, card.status.drawableId))

                    // Reports the card before dismissing, so the listener receives it while the
                    // popup is still open.
                    cardView.setSafeOnClickListener {
                        testCardListener.testCardSelected(card)
                        popupWindow.dismiss()
                    }

                    cardLayout.addView(cardView)
                }

                // Applied after the loop above cleared every background, so exactly one brand is
                // highlighted.
                button.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.payment_sdk_test_card_card_background
                )

            }
            // The button is also stored in brandLogoList, so later brand taps can reset its
            // background.
            brandLayout.addView(button)
            brandLogoList.add(button)
        }
    }

    /**
     * Build brand button
     */
    @SuppressLint("InflateParams")
    private fun buildBrandButton(brand: Brand, context: Context): View {
        // Inflated without a parent because FlexboxLayout.addView supplies the layout params when
        // the view is added.
        val logoLayout =
            LayoutInflater.from(context).inflate(R.layout.payment_sdk_test_card_brand, null)

        logoLayout.findViewById<ImageButton>(R.id.testCardLogo).setImageResource(brand.drawableId)
        logoLayout.findViewById<TextView>(R.id.testCardBrandName).text = brand.brandName

        return logoLayout
    }

}
