/*
 * Shows a bottom sheet of payment choices: the buyer's saved cards, then the other payment
 * categories, plus an optional Google Pay area. Each choice is reported to the shared listener
 * through EngineHandlerListener. Before the fragment is used, newInstance must store the DNA and
 * listener in companion state, because onCreateView and the click handlers read them from there.
 * The closeWithCallback flag works with the lifecycle methods so that onDismiss reports a
 * cancellation only for a dismissal while the sheet is active. Google Pay results from the child
 * GooglePayFragment are passed straight on to the same listener.
 */
package com.ixleria.sdk.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.flexbox.FlexboxLayout
import com.google.android.gms.wallet.PaymentData
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.ixleria.sdk.R
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.util.setSafeOnClickListener

internal class PaymentSelectorFragment : BottomSheetDialogFragment(), GooglePayListener {
    private lateinit var googlePayFragment: GooglePayFragment

    /**
     * Number appended to each token button's content description and incremented per button, so
     * the first three saved cards get suffixes 600, 601 and 602.
     */
    private var tokenButtonTag: Int = 600

    /**
     * Decides whether onDismiss reports onPaymentCanceled. onResume sets it true and onPause sets
     * it false. forceClose sets it false, so a dismissal it causes is not reported as a
     * cancellation.
     */
    private var closeWithCallback = true

    /**
     * Holds the activity's requested orientation from onStart until onStop puts it back.
     */
    private var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    private lateinit var fragmentContext: Context

    /**
     * Locks the activity's orientation while the sheet is visible and keeps the previous value for
     * onStop. Touching outside is disabled here; the show listener set up in onCreateView turns it
     * back on once the sheet is displayed.
     */
    override fun onStart() {
        super.onStart()
        activity?.let {
            originalOrientation = it.requestedOrientation
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
        dialog!!.setCanceledOnTouchOutside(false)
    }

    override fun onStop() {
        activity?.let {
            it.requestedOrientation = originalOrientation
        }
        super.onStop()
    }

    /**
     * The cancel callback must run before super.onDismiss so the listener hears about it while the
     * fragment is still attached.
     */
    override fun onDismiss(dialog: DialogInterface) {
        if (closeWithCallback) {
            listener.onPaymentCanceled()
        }
        super.onDismiss(dialog)
    }

    @SuppressLint("ResourceType")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        try {
            // A saved state means the system rebuilt this fragment, so the listener is handed the
            // new instance and cancellations are reported again.
            if (savedInstanceState != null) {
                closeWithCallback = true
                listener.onPaymentSelectorFragmentRecreated(this)
            }
            // A themeResId of -1 means no theme was configured, so the SDK's default style is
            // used.
            val themeToApply = if(EngineHandler.themeResId != -1) EngineHandler.themeResId else R.style.PaymentSdkTheme

            fragmentContext = ContextThemeWrapper(activity, themeToApply)
            val localInflater = inflater.cloneInContext(fragmentContext)
            val inflatedView = localInflater.inflate(
                R.layout.payment_sdk_category_choice_layout, container, false
            ) as ConstraintLayout

            // With saved tokens, the token row is shown and the category heading switches to the
            // "other payment methods" label; otherwise the token row is hidden.
            if (dna.tokenList.isNotEmpty()) {
                inflatedView.findViewById<LinearLayout>(R.id.tokenFrameLayout).visibility =
                    View.VISIBLE
                val otherPaymentText =
                    inflatedView.findViewById<TextView>(R.id.categoryText)
                otherPaymentText.text = fragmentContext.getString(R.string.payment_sdk_other_payment_methods_title_label)
            } else {
                inflatedView.findViewById<LinearLayout>(R.id.tokenFrameLayout).visibility =
                    View.GONE
            }
            addTokensButtons(inflatedView)
            addCategoriesButtons(inflatedView)
            addGooglePayButton()

            // Forces the sheet fully expanded once shown, so every choice is visible without
            // dragging.
            val dialog = dialog!!
            dialog.setOnShowListener {

                val bottomSheetDialog = it as BottomSheetDialog

                val bottomSheet =
                    bottomSheetDialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)!!
                BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                bottomSheetDialog.setCanceledOnTouchOutside(true)
            }

            // The white navigation bar background is only applied from API 27 (O_MR1) up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setWhiteNavigationBar(dialog)
            }

            return inflatedView
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error on payment dialog creation", e)
            forceClose()
            // The payment ends with the error, unless the system restored this sheet into a
            // process with no payment.
            if (isSet) listener.onPaymentError(LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, e))
            return null
        }
    }

    private fun addTokensButtons(inflatedView: ConstraintLayout) {
        val tokensGridLayout = inflatedView.findViewById<FlexboxLayout>(R.id.tokenGrid)

        dna.tokenList.forEach { token ->
            val button = buildTokenButton(token)
            tokensGridLayout.addView(button)
        }
    }

    private fun addCategoriesButtons(inflatedView: ConstraintLayout) {
        val categoryGridLayout = inflatedView.findViewById<FlexboxLayout>(R.id.categoryGrid)

        // Categories are ordered by name, so "creditCards" comes before "debitCards" whatever the
        // DNA order.
        dna.categoryList
            .sortedBy { category -> category.name }
            .forEach { category ->
                val button = buildCategoryButton(category)
                categoryGridLayout.addView(button)
            }
    }

    /**
     * Does nothing when the DNA has no Google Pay form.
     */
    private fun addGooglePayButton() {
        if (dna.googlePayForm == null) {
            return
        }
        // After recreation the child fragment manager already holds the Google Pay fragment, and
        // adding another would stack a second one in the same container.
        if (childFragmentManager.findFragmentById(R.id.smartFormGrid) != null) {
            return
        }
        googlePayFragment = GooglePayFragment.newInstance(dna, this)
        with(childFragmentManager.beginTransaction()) {
            add(
                R.id.smartFormGrid,
                googlePayFragment
            )
            commit()
        }
    }

    /**
     * Any dismissal that happens while paused is not reported as a cancellation.
     */
    override fun onPause() {
        super.onPause()
        closeWithCallback = false
    }

    override fun onResume() {
        super.onResume()
        closeWithCallback = true
    }

    @RequiresApi(Build.VERSION_CODES.M)
    private fun setWhiteNavigationBar(dialog: Dialog) {
        val window = dialog.window
        if (window != null) {
            val metrics = DisplayMetrics()
            window.windowManager.defaultDisplay.getMetrics(metrics)

            val dimDrawable = GradientDrawable()

            val navigationBarDrawable = GradientDrawable()
            navigationBarDrawable.shape = GradientDrawable.RECTANGLE
            navigationBarDrawable.setColor(Color.WHITE)

            val layers = arrayOf<Drawable>(dimDrawable, navigationBarDrawable)

            val windowBackground = LayerDrawable(layers)
            windowBackground.setLayerInsetTop(1, metrics.heightPixels)

            window.setBackgroundDrawable(windowBackground)
        }
    }

    /**
     * Uses the fragment's own theme so the custom dialog matches the bottom sheet style.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        return PaymentSelectorDialog(requireContext(), theme)
    }

    /**
     * Builds one clickable button per saved card, showing a masked number and the card brand icon.
     */
    private fun buildTokenButton(token: Token): View {
        val tokenButtonLayout = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_token_btn, null) as FrameLayout

        val tokenButton = tokenButtonLayout.findViewById<TextView>(R.id.tokenBtnTxt)
        // on récupère le num de carte dans les field
        val fieldList = token.card.fieldList
        // first throws if the card has no PAN field, and the !! on the next line throws if that
        // field has no value. onCreateView catches either failure.
        val panField = fieldList.first { it.type == Field.Type.PAN }
        val pan = panField.defaultValue!!
        // Only the last four digits are shown, so a PAN ending in 1234 is displayed as "••••
        // 1234".
        val panDisplayed = "•••• ${pan.takeLast(4)}"

        tokenButton.text = panDisplayed

        val brandView = tokenButtonLayout.findViewById<ImageView>(R.id.brandView)
        brandView.setImageResource(token.card.brand.drawableId)
        tokenButtonLayout.contentDescription =
            getString(R.string.payment_sdk_content_desc_button_token_id) + tokenButtonTag++

        tokenButtonLayout.setSafeOnClickListener {
            listener.onTokenSelected(token)
        }
        return tokenButtonLayout
    }


    /**
     * The label is looked up by name, so category "creditCards" reads the string resource
     * payment_sdk_field_category_creditCards_label. If no such resource exists, getIdentifier
     * returns 0 and getText throws, which onCreateView catches.
     */
    private fun buildCategoryButton(category: Category): View {
        val categoryButtonLayout = LayoutInflater.from(fragmentContext)
            .inflate(R.layout.payment_sdk_category_btn, null) as FrameLayout
        val categoryButton = categoryButtonLayout.findViewById<TextView>(R.id.categoryBtnTxt)
        categoryButton.text =
            fragmentContext.resources.getText(
                fragmentContext.resources.getIdentifier("payment_sdk_field_category_${category.name}_label",
                    "string",
                    context?.packageName)
            )

        // Gives the text view a fixed view id chosen from the category name.
        categoryButton.id = getId(category.name)
        categoryButton.contentDescription = category.name
        categoryButtonLayout.setSafeOnClickListener {
            listener.onCategorySelected(category)
        }
        return categoryButtonLayout
    }


    /**
     * Only "creditCards" and "debitCards" have their own ids; every other name, even a misspelled
     * one, maps to the shared debit/credit id.
     */
    private fun getId(categoryName: String): Int {
        return when (categoryName) {
            "creditCards" -> R.id.payment_sdk_category_credit
            "debitCards" -> R.id.payment_sdk_category_debit
            else -> R.id.payment_sdk_category_debit_credit
        }
    }

    /**
     * The dialog onCreateDialog creates for this fragment; every touch event is still passed on to
     * the standard bottom sheet handling.
     */
    class PaymentSelectorDialog(context: Context, themeResId: Int) :
        BottomSheetDialog(context, themeResId) {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_OUTSIDE -> {
                }
            }
            return super.dispatchTouchEvent(event)
        }
    }


    internal fun forceClose() {
        closeWithCallback = false
        dismiss()
    }

    /**
     * Google Pay results from the child fragment are forwarded unchanged to the shared listener.
     */
    override fun onGooglePaySelected(paymentData: PaymentData, agreementUUid: String) {
        listener.onGooglePaySelected(paymentData, agreementUUid)

    }

    override fun onPaymentError(lyraException: LyraException) {
        listener.onPaymentError(lyraException)
    }

    /**
     * Re-links the rebuilt child after recreation and takes its context for inflating further
     * buttons.
     */
    override fun onGooglePayFragmentRecreated(googlePayFragment: GooglePayFragment) {
        this.googlePayFragment =  googlePayFragment
        fragmentContext = googlePayFragment.requireContext()
    }

    companion object {
        const val TAG = "PaymentSelectorFragment"

        /**
         * These are shared by all instances and are only set by newInstance, so they hold whatever
         * the latest call passed in.
         */
        private lateinit var vadConfig: VADConfig
        private lateinit var dna: DNA
        private lateinit var listener: EngineHandlerListener
        private val isSet get() = ::listener.isInitialized

        /**
         * Must be called before the fragment is shown; reading the lateinit fields before any call
         * throws.
         */
        @JvmSynthetic
        internal fun newInstance(vadConfig: VADConfig, dna: DNA, engineHandlerListener: EngineHandlerListener): PaymentSelectorFragment {
            val fragment = PaymentSelectorFragment()

            this.vadConfig = vadConfig
            this.dna = dna
            this.listener = engineHandlerListener

            return fragment
        }
    }
}
