/*
 * Drives the card-number field of the payment form. Every edit passes through a text watcher that
 * detects the brand, trying test cards first in test mode and then BIN ranges. When the brand
 * changes, the watcher posts a CardDetectedEvent on the EventBus and swaps between the default and
 * Amex grouping watchers. currentBrand is shared by the detection watcher, resetLayout, the logo
 * methods and the mask switch, while chosenBrand makes chooseBrand and unChooseBrand act only when
 * the logo state actually flips. Focus and touch events are forwarded to panLayoutRenderer to show
 * or hide the NFC scan spinner.
 */
package com.ixleria.sdk.engine.paymentForm.renderer

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.detector.BrandDetectorFactory
import com.ixleria.sdk.engine.paymentForm.event.CardDetectedEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.mask.MaskMode
import com.ixleria.sdk.engine.paymentForm.mask.watcher.AmexCardFormatWatcher
import com.ixleria.sdk.engine.paymentForm.mask.watcher.DefaultCardFormatWatcher
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractTextRenderer
import com.ixleria.sdk.engine.paymentForm.rule.LyraMaxLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.LyraMinLengthRule
import com.ixleria.sdk.engine.paymentForm.rule.core.BaseRule
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.GraphicUtil
import org.greenrobot.eventbus.EventBus

/**
 * Pan rendering and processing class for payment form
 * @param context
 * @param binder
 * @param field
 */
internal open class PanRenderer(context: Context,
                  binder: Binder,
                  field: Field,
                  private val supportedBrandList: List<Brand>,
                  testCardsFilter: List<String>,
                  private val testMode: Boolean,
                  val panLayoutRenderer: PanLayoutRenderer)
    : AbstractTextRenderer(context, binder, field) {

    /**
     * allow to detect brand depending on card number and supported list
     */
    private val brandDetector = BrandDetectorFactory.getBrandDetector(BrandDetectorFactory.BrandDetectorType.BIN_RANGE, context, supportedBrandList, testCardsFilter)

    /**
     * allow to detect test cards depending on card number and supported list
     */
    private val testBrandDetector = BrandDetectorFactory.getBrandDetector(BrandDetectorFactory.BrandDetectorType.TEST_CARDS, context, supportedBrandList, testCardsFilter)

    /**
     * Keyboard type
     */
    private val keyboardType: Int

    /**
     * Current brand
     */
    internal var currentBrand: Brand

    /**
     * True if a brand logo is displayed
     */
    private var chosenBrand: Boolean = false

    /**
     * Field is validated automatically
     */
    override val autoValidated: Boolean = true

    /**
     * True if test card is used
     */
    internal var testCardUsed = false

    /**
     * Mask mode
     */
    private var maskMode: MaskMode = MaskMode.DEFAULT

    /**
     * Watcher for default pan mode
     */
    private val defaultCardFormatWatcher = DefaultCardFormatWatcher(view.editText!!)

    /**
     * Watcher for amex pan mode
     */
    private val amexCardFormatWatcher = AmexCardFormatWatcher(view.editText!!)

    /**
     * List of detected brands
     */
    internal var detectedBrands: List<Brand> = listOf()

    init {
        // Starts as DEFAULT, so the first detection that yields a real brand counts as a change
        // and fires the event.
        currentBrand = Brand.getBrand(BrandEnum.DEFAULT)

        // Registered before the detection watcher; when applyMask swaps watchers, the new one is
        // added after it, so the running order of the two watchers changes.
        view.editText!!.addTextChangedListener(defaultCardFormatWatcher)
        view.editText!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(value: Editable?) {

                // reset layout
                resetLayout()

                if (testMode) {
                    // A first result other than DEFAULT means a test card matched and takes
                    // priority; otherwise the BIN-range detector decides and testCardUsed is
                    // cleared.
                    detectedBrands = testBrandDetector.detect(value.toString())
                    if ((detectedBrands.isNotEmpty()) && (detectedBrands.first() != Brand.getBrand(BrandEnum.DEFAULT))) {
                        testCardUsed = true
                    } else {
                        detectedBrands = brandDetector.detect(value.toString())
                        testCardUsed = false
                    }
                } else {
                    detectedBrands = brandDetector.detect(value.toString())
                    testCardUsed = false
                }

                // The first entry is taken as the brand candidate; any others stay available in
                // detectedBrands.
                val brand = detectedBrands.first()

                // Only a brand change posts the event and switches the mask, so further digits of
                // the same brand post nothing, and a read-only field never changes brand or mask.
                if (this@PanRenderer.currentBrand != brand && !this@PanRenderer.isReadOnly()) {

                    // refresh currentBrand
                    this@PanRenderer.currentBrand = brand

                    // send CardDetectedEvent in the form
                    EventBus.getDefault().post(CardDetectedEvent(brand))

                    applyMask(brand)
                }

                // The layout renderer is notified on every edit, whether or not the brand changed.
                panLayoutRenderer.afterPanTextChanged(value)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        view.editText!!.nextFocusForwardId = R.id.payment_sdk_field_expiryDate
        this.setId()
        // Called with false at construction so the NFC layout visibility is refreshed and the
        // spinner hidden before the field is ever focused.
        this.afterFocusChangeListenerCalled(false)
        // Read-only fields get a plain text keyboard and editable ones a phone keypad; the key
        // listener below then limits typed characters to digits and spaces.
        keyboardType = if (field.readOnly) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_PHONE
        inputView.setInputType(keyboardType)
        inputView.keyListener = DigitsKeyListener.getInstance("0123456789 ")
    }

    /**
     * Layout resource identifier for the help pop-up window
     */
    override fun getHelpLayoutId(): Int {
        return R.layout.payment_sdk_brand_choice_help
    }

    /**
     * Get content description associated to the field used for accessibility purpose
     */
    override fun getContentDescription(): String =
            view.context.getString(R.string.payment_sdk_content_desc_cardNumber)

    /**
     * Check if field's value is valid; in test mode a detected test card is always valid
     */
    override fun isValid(): Boolean = if (testMode) {
        // Same test-card rule as the watcher: a first detected brand other than DEFAULT marks a
        // test card, which skips the rule checks.
        val testCardBrandDetected = testBrandDetector.detect(binder.value)
        if ((testCardBrandDetected.isNotEmpty()) && (testCardBrandDetected.first() != Brand.getBrand(BrandEnum.DEFAULT))) {
            true
        } else {
            super.isValid()
        }
    } else {
        super.isValid()
    }

    override fun updateRules(newRules: MutableList<BaseRule>) {
        // Defaults are added only when the incoming list lacks that rule type, so supplied length
        // rules win; the list is changed in place before being handed to the superclass.
        if (newRules.firstOrNull { it is LyraMaxLengthRule } == null) {
            // Add the default rule if missing
            newRules.add(LyraMaxLengthRule(DEFAULT_PAN_MAXLENGTH))
        }
        if (newRules.firstOrNull { it is LyraMinLengthRule } == null) {
            // Add the default rule if missing
            newRules.add(LyraMinLengthRule(DEFAULT_PAN_MINLENGTH))
        }
        super.updateRules(newRules)
    }

    /**
     * Change card logo after brand changes
     */
    internal fun chooseBrand(forceBrand: Brand? = null) {
        // A forced brand replaces currentBrand even when a logo is already shown, but the drawable
        // only changes when no logo is chosen.
        if (forceBrand != null) {
            currentBrand = forceBrand
        }
        if (!chosenBrand) {
            val w = GraphicUtil.getDimension(view.context, R.dimen.payment_sdk_selected_logo_width)
            var h = GraphicUtil.getDimension(view.context, R.dimen.payment_sdk_selected_logo_height)
            val img = ContextCompat.getDrawable(view.context, currentBrand.drawableId)!!.mutate()

            // Keeps the logo's aspect ratio by integer-scaling the height, e.g. h 30 with a
            // 40-high, 60-wide drawable gives 30 * 40 / 60 = 20.
            if (img.minimumHeight != img.minimumWidth) {
                h = h * img.minimumHeight / img.minimumWidth
            }
            img.setBounds(0, 0, w, h)

            // The logo starts transparent and fades to full opacity over 300 ms; the animator is
            // started through the main looper.
            img.alpha = 0

            Handler(Looper.getMainLooper()).post {
                val anim = ValueAnimator.ofInt(0, 255)
                anim.addUpdateListener { valueAnimator ->
                    img.alpha = (valueAnimator.animatedValue as Int)
                }
                anim.duration = 300L
                anim.start()
            }

            view.editText!!.setCompoundDrawables(null, null, img, null)

            // While a logo is shown, the tag holds the brand name; unChooseBrand sets it back to
            // null.
            view.editText!!.tag = currentBrand.brandName

            chosenBrand = true
        }
    }

    /**
     * Remove Logo
     */
    internal fun unChooseBrand() {
        if (chosenBrand) {
            // Index 2 of compoundDrawables is the right-hand drawable; if present it is faded from
            // 255 to 0 rather than removed, otherwise all drawables are cleared.
            if ((view.editText!!.compoundDrawables.size == 4) && (view.editText!!.compoundDrawables[2] != null)) {
                val img : Drawable = view.editText!!.compoundDrawables[2]!!
                img.alpha = 255
                val anim = ValueAnimator.ofInt(255, 0)
                anim.addUpdateListener { valueAnimator -> img.alpha = valueAnimator.animatedValue as Int }
                anim.duration = 300L
                anim.start()
                view.editText!!.setCompoundDrawables(null, null, img, null)

                view.editText!!.tag = null
            } else {
                view.editText!!.setCompoundDrawables(null, null, null, null)
                view.editText!!.tag = null
            }
            chosenBrand = false
        }
    }

    /**
     * Apply Amex or default mask depending on brand
     *
     * @param brand
     */
    private fun applyMask(brand : Brand) {
        // Switches only on a transition: Amex while in default mode, or non-Amex while in Amex
        // mode. Otherwise nothing happens, so one watcher is never added twice.
        if ((brand == Brand.getBrand(BrandEnum.AMEX)) && (this.maskMode == MaskMode.DEFAULT)) {
            // change mask mode
            view.editText!!.removeTextChangedListener(defaultCardFormatWatcher)
            view.editText!!.addTextChangedListener(amexCardFormatWatcher)
            maskMode = MaskMode.AMEX
        } else if ((brand != Brand.getBrand(BrandEnum.AMEX)) && (this.maskMode == MaskMode.AMEX)) {
            // change mask mode
            view.editText!!.removeTextChangedListener(amexCardFormatWatcher)
            view.editText!!.addTextChangedListener(defaultCardFormatWatcher)
            maskMode = MaskMode.DEFAULT
        }
    }

    override fun getAutoValidationAction() {
        // Auto-validation here just posts a FieldChangeEvent for this renderer on the EventBus.
        EventBus.getDefault().post(FieldChangeEvent(this))
    }

    override fun closeHelp() {
        super.closeHelp()

        // Force focus
        view.requestFocus()
        // After the help pop-up closes, focus returns to the field and the cursor goes to the end
        // of the text.
        setSelectionOnLastPosition()
    }

    internal fun requestFocus() {
        // Force focus
        view.requestFocus()
    }

    private fun setSelectionOnLastPosition() = view.editText!!.setSelection(view.editText!!.text.length)

    /**
     * Touching the field shows the NFC scan spinner.
     */
    override fun afterTouchListenerCalled() {
        panLayoutRenderer.showSpinnerScanNfc()
    }

    override fun afterFocusChangeListenerCalled(hasFocus: Boolean) {
        // Gaining focus shows the spinner; losing it refreshes the NFC layout visibility and hides
        // the spinner.
        if ((hasFocus)) {
            panLayoutRenderer.showSpinnerScanNfc()
        } else {
            panLayoutRenderer.updateNfcLayoutVisibility()
            panLayoutRenderer.hideSpinnerScanNfc()
        }
        panLayoutRenderer.afterPanFocusChangeListenerCalled(hasFocus)
    }

    /**
     * Clear the field error
     */
    private fun resetLayout() {
        // Reset layout
        if (supportedBrandList.contains(currentBrand) || !isValid()) {
            // The error is cleared when the current brand is supported or when isValid fails.
            view.error = null
        }
    }

    override fun autoValidateFieldAfterDelay(delay: Long) {
        // The passed delay is ignored: fewer than 16 characters, e.g. a 9-character value, waits
        // 5000 ms, while 16 or more waits 1000 ms.
        val autoValidationDelay = if (binder.value.length < 16) {
            5000L
        } else {
            1000L
        }
        super.autoValidateFieldAfterDelay(autoValidationDelay)
    }

    companion object {
        /**
         * Default length bounds used by updateRules when no rule of that type is supplied.
         */
        const val DEFAULT_PAN_MINLENGTH = 10
        const val DEFAULT_PAN_MAXLENGTH = 19
    }
}
