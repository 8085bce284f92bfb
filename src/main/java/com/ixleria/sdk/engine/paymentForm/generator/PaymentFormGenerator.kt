/*
 * Drives the card payment dialog. It builds field renderers from the DNA card definitions for the
 * current brand, binds their input into one shared Payment map, and carries brand, logo, error and
 * focus state across save and restore. Control starts in onDialogShowed, which creates the PAN
 * layout and then the other renderers, moves through brand and full-form handling as input
 * changes, and ends in callProcessPayment. That callback either reports success to lyraHandler,
 * hands off to a web view for 3DS, redirect or receipt (which re-enters through onExecutePayment),
 * or routes errors through handleOnError. An EventBus receiver is registered at construction and
 * unregistered on every path that ends the flow.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat
import com.ixleria.sdk.R
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.client.VADClient
import com.ixleria.sdk.client.core.ClientCallback
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.engine.paymentForm.Binder
import com.ixleria.sdk.engine.paymentForm.BinderMethod
import com.ixleria.sdk.engine.paymentForm.EventReceiver
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.FirstInstallmentDelayRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.InstallmentsRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ListRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.TextRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAParserConstant
import com.ixleria.sdk.manager.nfc.LyraNfcManager
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.enums.ProcessPaymentStatus
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.view.PaymentDialogFragment
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject

/**
 * Subclasses supply the PAN field and may override payment-data filtering, current-card lookup and
 * renderer building; dialogFragment must be assigned before any dialog or lifecycle callback runs,
 * since nearly every method reads it.
 */
internal abstract class PaymentFormGenerator(
    internal val dna: DNA,
    var lyraHandler: LyraHandler,
    val vadConfig: VADConfig,
    val engineHandlerListener: EngineHandlerListener
) : PaymentFormGeneratorListener, WebViewCallback {

    /**
     * lateinit, so reading it before the owner assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var dialogFragment: PaymentDialogFragment

    /**
     * Created lazily and only when vadConfig.nfcEnabled is true; while it is null, every NFC call
     * here is skipped.
     */
    private var nfcManager: LyraNfcManager? = null

    /**
     * True from saveState until restoreState finishes; while set, clearData keeps stored values
     * and onDialogShowed does not move focus to the PAN.
     */
    private var restoreStateRunning = false
    /**
     * Set by clearFields after a non-terminal payment error and passed to the pay-button logic; it
     * is persisted only while its error message is still visible.
     */
    private var atLeastOneProcessPaymentErrorReached = false
    private var isBrandSelected = false
    private var isHighlighted = false

    /**
     * Assigned in displayPanOnStart; panRenderer and the brand and logo methods throw if they are
     * called before that.
     */
    internal lateinit var panLayoutRenderer: PanLayoutRenderer
    private var cvvLayoutRenderer: CVVLayoutRenderer? = null
    private var firstInstallmentDelayRenderer: FirstInstallmentDelayRenderer? = null
    /**
     * Order defines focus traversal in focusNextView; after updateRenderers, the PAN renderer is
     * always first.
     */
    internal val fieldRendererList = mutableListOf<AbstractRenderer>()

    val vadClient = VADClient()

    private var eventReceiver: EventReceiver? = null
    /**
     * Shared key/value store that every Binder writes into under its field name; it is what
     * callProcessPayment sends after filterPaymentData.
     */
    internal var data = Payment()

    /**
     * Default hook returns the same instance unchanged.
     */
    internal open fun filterPaymentData(paymentData: Payment): Payment {
        return paymentData
    }

    /**
     * Registration happens in the constructor, so success, cancel, terminal-error and receipt
     * paths each call stopEventBus to balance it.
     */
    init {
        startEventBus()
    }

    /**
     * The cast assumes the PAN layout's field renderer is a PanRenderer; any other type throws
     * ClassCastException.
     */
    internal val panRenderer: PanRenderer
        get() = panLayoutRenderer.getFieldRenderer() as PanRenderer

    /**
     * Setting restoreStateRunning here means the rebuild after recreation neither wipes entered
     * data in clearData nor steals focus in onDialogShowed.
     */
    override fun saveState(outState: Bundle) {
        restoreStateRunning = true
        outState.putSerializable("isFullFormDisplayed", dialogFragment.isFullFormDisplayed)
        outState.putSerializable("isBrandSelected", isBrandSelected)
        outState.putSerializable("isHighlighted", isHighlighted)
        // Stored as true only if an error happened and its message is still on screen, so a hidden
        // error is not shown again after recreation.
        outState.putSerializable(
            "atLeastOneProcessPaymentErrorReached",
            atLeastOneProcessPaymentErrorReached && dialogFragment.isErrorStatusMessageVisible()
        )
        outState.putSerializable("brandSpinnerSelection", panLayoutRenderer.getBrandSpinnerSelection())
        outState.putSerializable("setStatusMessage", dialogFragment.getErrorStatusMessage())

        // -1 marks "no focused renderer"; restoreState only refocuses ids above zero, and the
        // first focused renderer in list order wins.
        var idViewWithFocus = -1
        for (abstractRenderer in fieldRendererList) {
            if (abstractRenderer.view.hasFocus()) {
                idViewWithFocus = abstractRenderer.view.id
                break
            }
        }
        outState.putInt("viewWithFocus", idViewWithFocus)

        //save error into bundle
        val validationErrors = JSONObject()
        for (abstractRenderer in fieldRendererList) {
            if (abstractRenderer.getError() != null) {
                validationErrors.put(abstractRenderer.field.name, abstractRenderer.getError().toString())
            }
        }
        outState.putString("validationErrors", validationErrors.toString())
    }

    /**
     * Order matters: PAN text first, then the full form, then logos before handleBrand (which
     * hides or shows logos itself), then the error status, pay button, field errors and focus.
     */
    override fun restoreState(savedState: Bundle) {
        // With auto validation off, replaying the PAN text does not trigger brand or form
        // transitions halfway through the restore.
        panRenderer.autoValidationActivated = false

        //restore data
        if (data.optString("pan") != "") {
            setTextOnPanRenderer(data.getString("pan"))
        }

        handleFullForm(savedState.getBoolean("isFullFormDisplayed"), false)

        //restore before handleBrand
        handleLogos(savedState.getBoolean("isHighlighted"))
        handleBrand(savedState.getBoolean("isBrandSelected"))
        panLayoutRenderer.setBrandSpinnerSelection(savedState.getInt("brandSpinnerSelection", -1))

        atLeastOneProcessPaymentErrorReached = savedState.getBoolean("atLeastOneProcessPaymentErrorReached")
        // The status message is read only when the saved flag is true, and saveState only stores
        // true while the message is visible.
        if (atLeastOneProcessPaymentErrorReached) {
            dialogFragment.showPayButton()
            dialogFragment.setErrorStatusMessageVisible(true)
            val statusMessage = savedState.getSerializable("setStatusMessage") as String
            dialogFragment.setErrorStatusMessage(
                statusMessage, ContextCompat.getColor(
                    dialogFragment.fragmentContext,
                    R.color.payment_sdk_statusMessage_error_text_color
                )
            )
        }

        handlePayButton()

        // restore error
        val validationErrors = JSONObject(savedState.getString("validationErrors"))
        for (abstractRenderer in fieldRendererList) {
            if (validationErrors.optString(abstractRenderer.field.name) != "") {
                abstractRenderer.setError(validationErrors.optString(abstractRenderer.field.name))
            }
        }

        val viewWithFocus = savedState.getInt("viewWithFocus")
        if (viewWithFocus > 0) {
            dialogFragment.setFocusOnView(viewWithFocus)
        }

        panRenderer.autoValidationActivated = true

        // Cleared last so clearData and the focus logic behave normally only after every replayed
        // change is done.
        restoreStateRunning = false
    }

    /**
     * An existing receiver is reused, so repeated calls register the same object.
     */
    private fun startEventBus() {
        if (eventReceiver == null) {
            eventReceiver = EventReceiver(this)
        }
        EventBus.getDefault().register(eventReceiver)
    }

    /**
     * Unregisters but keeps the receiver object, so startEventBus can register it again.
     */
    internal fun stopEventBus() {
        if (eventReceiver != null) {
            EventBus.getDefault().unregister(eventReceiver)
        }
    }

    internal fun onProcessPaymentStatusChanged(processPaymentStatus: ProcessPaymentStatus) {
        dialogFragment.onProcessPaymentStatusChanged(processPaymentStatus)
    }

    /**
     * Runs on every fragment resume and on each adapter ON broadcast; the manager is built once
     * and then resumed each time.
     */
    private fun activateNfcManager() {
        if (!vadConfig.nfcEnabled) {
            SdkLogger.info("NFC not activated on SDK options")
        } else {
            if (nfcManager == null) {
                nfcManager = LyraNfcManager(dialogFragment)
            }
            nfcManager?.onResume()
        }
    }

    /*
        Lifecycle
     */
    override fun onFragmentPaused() {
        // Undoes the receiver registration from onFragmentResumed, so the two calls must stay
        // paired.
        nfcManager?.onPause()
        dialogFragment.activity?.unregisterReceiver(broadCastReceiver)
    }

    override fun onFragmentResumed() {
        // hide the NFC button if the integrator doesn't ask for NFC or if the device doesn't support NFC
        val displayNfcButton = (vadConfig.nfcEnabled && NfcAdapter.getDefaultAdapter(dialogFragment.context) != null)
        dialogFragment.setNfcButtonVisibility(displayNfcButton)

        activateNfcManager()
        updateNfcLayoutContent()
        dialogFragment.activity?.registerReceiver(
            broadCastReceiver,
            IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)
        )
    }

    /**
     * Handles NFC being switched on or off in system settings while the dialog is resumed. Turning
     * states only refresh the layout.
     */
    private val broadCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val action = intent!!.action
            if (action == NfcAdapter.ACTION_ADAPTER_STATE_CHANGED) {
                // A missing extra defaults to STATE_OFF, which pauses the manager.
                when (intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF)) {
                    NfcAdapter.STATE_OFF -> nfcManager?.onPause()
                    NfcAdapter.STATE_ON -> activateNfcManager()
                    else -> {
                    }
                }
                updateNfcLayoutContent()
            }
        }
    }

    /**
     * Refreshes only when the NFC layout is already visible, reusing the click handler to choose
     * between tap-card and enable-NFC content.
     */
    private fun updateNfcLayoutContent() {
        if (dialogFragment.isNfcLayoutDisplayed()) {
            onNfcLayoutClicked()
        }
    }

    /*
        Nfc Layout click methods
     */
    internal fun onNfcLayoutClicked() {
        // Does nothing when NFC is off in the config, because the manager is never created then.
        if (nfcManager != null) {
            if (nfcManager!!.isNfcEnabled()) {
                dialogFragment.displayTapYourCardNfcLayout()
            } else {
                dialogFragment.displayPleaseActivateNfcLayout()
            }
        }
    }

    internal fun onOpenScanCard() {
        dialogFragment.openScanActivity()
    }

    /*
        Display general SDK method
     */
    private fun displayErrorOnField(fieldInError: String) {
        // Matches by field name; an unknown name gives a null renderer and nothing is marked. With
        // a detached fragment the message is null.
        val renderer =
            fieldRendererList.firstOrNull { it.field.name == fieldInError }
        val inErrorMessage = dialogFragment.context?.resources?.getString(R.string.payment_sdk_invalid_field_error)

        renderer?.setError(inErrorMessage)
    }

    /**
     * Removes the stored value of every non-PAN renderer and keeps the PAN.
     */
    fun clearData() {
        // do not clear data if restoring
        if (!restoreStateRunning) {
            fieldRendererList.filter { it !is PanRenderer }.forEach {
                data.remove(it.field.name)
            }
        }
    }

    /**
     * Falls back to the card whose brand name is "DEFAULT"; first throws NoSuchElementException if
     * the DNA has no such card.
     */
    internal open fun getCurrentCard(): Card =
        dna.cardList.firstOrNull { it.brand.brandName == panRenderer.currentBrand.brandName }
            ?: dna.cardList.first { it.brand.brandName == "DEFAULT" }

    internal fun handleFullForm(isFull: Boolean, requestFocus: Boolean = true) {
        dialogFragment.handleFullForm(isFull, requestFocus, fieldRendererList, cvvLayoutRenderer)
    }

    /**
     * Rebuilds the list from scratch on each call: PAN first, then the card's visible fields in
     * DNA order. A forceBrand with no matching card throws NoSuchElementException.
     */
    internal open fun updateRenderers(forceBrand: Brand? = null) {
        var currentCard = getCurrentCard()
        if (forceBrand != null) {
            currentCard = dna.cardList.first { it.brand.brandName == forceBrand.brandName }
        }

        // create renderers
        fieldRendererList.clear()
        cvvLayoutRenderer = null
        firstInstallmentDelayRenderer = null

        fieldRendererList.add(panRenderer)
        for (field in currentCard.fieldList) {
            // The PAN renderer is owned by panLayoutRenderer and was added first, so DNA PAN
            // fields never create a second one.
            if (field.type == Field.Type.PAN) {
                // ignore PAN here because we added this renderer before
            } else if (field.isHidden) {
                // remove field if it already exists.
                val renderer = fieldRendererList.firstOrNull { it.field.name == field.name }
                // Because the list was just cleared, this only removes a renderer added earlier in
                // this same loop under the same field name.
                if (renderer != null) {
                    fieldRendererList.remove(renderer)
                }
            } else {
                // Each Binder points at the shared data map under the field name, so renderer
                // input lands directly in data.
                val binder = Binder(data, field.getName())
                if (field.type == Field.Type.EXPIRY_DATE) {
                    fieldRendererList.add(
                        ExpirationDateRenderer(
                            dialogFragment.fragmentContext, binder, field,
                            dialogFragment.requireActivity().supportFragmentManager
                        )
                    )
                } else if (field.type == Field.Type.CVV) {
                    // The CVV layout is kept for handleFullForm and afterCardDataFilled; only its
                    // inner field renderer joins the list, and it is told the current brand.
                    cvvLayoutRenderer = CVVLayoutRenderer(dialogFragment.fragmentContext, binder, field)
                    cvvLayoutRenderer!!.cvvRenderer.cardBrand = panRenderer.currentBrand
                    fieldRendererList.add(cvvLayoutRenderer!!.getFieldRenderer())
                } else if (field.type == Field.Type.INSTALLMENTS) {
                    // Currency and the current PAN are passed at build time, so they change only
                    // when updateRenderers runs again.
                    fieldRendererList.add(
                        InstallmentsRenderer(
                            dialogFragment.fragmentContext,
                            binder,
                            field,
                            dna.currency,
                            data.optString("pan")
                        )
                    )
                } else if (field.type == Field.Type.FIRST_INSTALLMENTS_DELAY) {
                    // Kept in a field so the installment selection events can switch it between
                    // its states.
                    firstInstallmentDelayRenderer =
                        FirstInstallmentDelayRenderer(
                            dialogFragment.fragmentContext,
                            binder,
                            field,
                            data.optString("pan")
                        )
                    fieldRendererList.add(firstInstallmentDelayRenderer!!)
                } else if (field.type == Field.Type.BOOLEAN) {
                    fieldRendererList.add(BooleanRenderer(dialogFragment.fragmentContext, binder, field))
                } else if (field.type == Field.Type.LIST) {
                    fieldRendererList.add(ListRenderer(dialogFragment.fragmentContext, binder, field))
                } else if (field.type == Field.Type.TEXT) {
                    fieldRendererList.add(TextRenderer(dialogFragment.fragmentContext, binder, field))
                } else {
                    // Unsupported types are logged and get no renderer.
                    SdkLogger.warning("A field of type ${field.type} is ignored by updateRenderers")
                    continue
                }
            }
        }
        //update rules
        fieldRendererList.forEach {
            // Rules are looked up in the DNA by panRenderer's current brand and each renderer's
            // field name.
            it.updateRules(DNAUtil.getRules(dna, panRenderer.currentBrand, it.field.getName()))
        }
    }

    /**
     * Sets the error flag that keeps the pay button logic in its post-error state, then lets each
     * renderer clear itself by its own policy.
     */
    private fun clearFields() {
        atLeastOneProcessPaymentErrorReached = true
        for (field in fieldRendererList) {
            field.cleanOnError()
        }
    }

    /**
     * If no brand is given, the detected brands are used.
     */
    fun handleBrand(selectBrand: Boolean, forceBrand: List<Brand>? = null) {
        // True hides logos and then either offers a choice or binds a single brand; false returns
        // to the unselected state with logos shown and no choice.
        if (selectBrand) {
            panLayoutRenderer.hideLogos()

            var brandList: List<Brand> = panRenderer.detectedBrands
            if (forceBrand != null) {
                brandList = forceBrand
            }

            // The process is:
            // If the client has listed at least one brand in his brandPriority, we keep only the brands listed in "brandPriority"
            if (isBrandChoicePossible(brandList)) {
                panLayoutRenderer.showBrandChoice(dna.brandPriority!!, forceBrand)
            } else {
                panLayoutRenderer.hideBrandChoice()
                // getOrNull(0) binds null when no brand was detected. The brand chosen on the
                // renderer is the first forced brand that has a DNA card, or null without
                // forceBrand.
                panLayoutRenderer.setBrandOnBinder(brandList.getOrNull(0))
                val brand = forceBrand?.firstOrNull { currentForceBrand -> dna.cardList.any { it.brand.brandName == currentForceBrand.brandName } }
                panRenderer.chooseBrand(brand)
            }
            isBrandSelected = true
        } else {
            panRenderer.unChooseBrand()
            panLayoutRenderer.showLogos()
            panLayoutRenderer.hideBrandChoice()
            isBrandSelected = false
        }
    }

    private fun isBrandChoicePossible(detectedBrands: List<Brand>): Boolean {
        // A null or empty priority list disables the choice; otherwise more than one detected
        // brand must appear in it.
        if (dna.brandPriority == null || dna.brandPriority!!.isEmpty()) {
            return false
        }
        // take only brand we have in brandPriority.
        val brandList = detectedBrands.filter { dna.brandPriority!!.contains(it) }
        return brandList.size > 1
    }

    fun handleLogos(isHighlight: Boolean) {
        if (isHighlight) {
            panLayoutRenderer.highlightLogos()
            isHighlighted = true
        } else {
            panLayoutRenderer.clearAllLogos()
            isHighlighted = false
        }
    }

    private fun displayPanOnStart(focusOnPan: Boolean) {
        // The PAN binder's reset hook collapses the full form and unselects the brand; it reports
        // that a reset is needed only while the full form is displayed.
        val binder = Binder(
            data,
            "pan",
            object : BinderMethod {
                override fun shouldReset(): Boolean {
                    return dialogFragment.isFullFormDisplayed
                }

                override fun onReset() {
                    handleFullForm(false, true)
                    handleBrand(false)
                }
            }
        )

        val panField = getPanField()

        panLayoutRenderer = PanLayoutRenderer(
            dialogFragment.fragmentContext,
            panField,
            binder,
            Binder(data, "brand"),
            DNAUtil.getBrandNameList(dna),
            dna.testCards,
            dna.brandsForActiveCategory.toList(),
            isTestMode()
        )

        // Added here so the PAN is usable right away; updateRenderers later clears the list and
        // adds the PAN renderer back first.
        fieldRendererList.add(panLayoutRenderer.getFieldRenderer())
        panLayoutRenderer.nfcEnabledByIntegrator = vadConfig.nfcEnabled
        dialogFragment.displayPanRenderer(panLayoutRenderer)
        if (focusOnPan) {
            panLayoutRenderer.requestFocusOnPanRenderer()
        }
    }

    abstract fun getPanField(): Field

    internal fun setTextOnPanRenderer(text: String) {
        // editText!! assumes the PAN view holds an EditText. The error status is refreshed right
        // after the text changes.
        val editText = panRenderer.view.editText!!
        editText.setText(text)
        panRenderer.updateErrorStatus()
    }

    private fun isTestMode(): Boolean {
        // The mode is compared literally with "TEST".
        return dna.mode == "TEST"
    }

    /**
     * Moves focus to the next enabled renderer after the focused one, skipping disabled ones;
     * nothing happens if no renderer has focus or the focused one is the last enabled one.
     */
    internal fun focusNextView() {
        var setFocus = false
        for (fieldRenderer in fieldRendererList) {
            if (!fieldRenderer.view.isEnabled) {
                continue
            }
            if (setFocus) {
                fieldRenderer.setFocus()
                return
            }
            if (fieldRenderer.view.hasFocus()) {
                setFocus = true
            }
        }
    }

    internal fun forceBrandToSend(brandToSend: String) {
        panLayoutRenderer.forceBrandToSend(brandToSend)
    }

    /*
        Pay Button
     */
    fun handlePayButton() {
        // The fragment decides visibility from the full-form state, overall validity and the
        // post-error flag.
        dialogFragment.handlePayButton(dialogFragment.isFullFormDisplayed, isValid(), atLeastOneProcessPaymentErrorReached)
    }

    internal fun isPayButtonVisible(): Boolean {
        return dialogFragment.payBtn.visibility == View.VISIBLE
    }

    internal fun isValid(): Boolean {
        // Returns true for an empty list.
        return fieldRendererList.none { !it.isValid() }
    }

    /**
     * From [com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGeneratorListener]
     */
    override fun onDeviceInformation(deviceInformation: JSONObject) {
        vadConfig.deviceInfo = deviceInformation
    }

    override fun onDialogDismissed() {
        engineHandlerListener.onDismissFragment()
    }

    override fun onDialogShowed() {
        // Renderers are built here, not at construction, because they need the fragment context;
        // PAN focus is skipped during restore so restoreState can place focus itself.
        if (restoreStateRunning) {
            displayPanOnStart(false)
        } else {
            // request focus on the PAN only if no restore is running
            displayPanOnStart(true)
        }
        updateRenderers()

        dialogFragment.setScanButtonVisibility(vadConfig.scanEnabled)

        // Blank custom labels leave the default texts in place.
        vadConfig.customPayButtonLabel.let {
            if (it.isNotBlank()) {
                dialogFragment.changePayButtonLabel(it)
            }
        }

        vadConfig.customHeaderLabel.let {
            if (it.isNotBlank()) {
                dialogFragment.changeHeaderLabel(it)
            }
        }

        vadConfig.customPopupLabel.let {
            if (it.isNotBlank()) {
                dialogFragment.changePopupLabel(it)
            }
        }
    }

    override fun onPaymentCancelSelected() {
        // Only the listener is told; lyraHandler gets no callback on cancel.
        engineHandlerListener.onPaymentCanceled()
        stopEventBus()
    }

    override fun afterCardDataFilled() {
        // find problem in Expiry date
        val expirationDateRenderer =
            fieldRendererList.firstOrNull { it is ExpirationDateRenderer }
        // Expiry date is checked before CVV, so only the first invalid one gets focus; if both are
        // valid, focus does not move.
        if (expirationDateRenderer != null && !expirationDateRenderer.isValid()) {
            dialogFragment.setFocusOnView(expirationDateRenderer.view.id)
        } else if (cvvLayoutRenderer != null && !cvvLayoutRenderer!!.cvvRenderer.isValid()) {
            // find problem in CVV
            dialogFragment.setFocusOnView(cvvLayoutRenderer!!.cvvRenderer.view.id)
        }
    }

    fun onWithoutInstallmentSelectedEvent() {
        firstInstallmentDelayRenderer?.noInstallmentSelected()
    }

    fun onWithInstallmentSelectedEvent() {
        firstInstallmentDelayRenderer?.anInstallmentIsSelected()
    }

    fun hideFormLayoutScrollView() {
        dialogFragment.binding.formLayoutScrollView.visibility = View.GONE
    }

    /**
     * From [com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback]
     */
    override fun onExecutePayment() {
        // The payment starts only after the error layout finishes hiding, and only if the fragment
        // still has a context.
        dialogFragment.hideErrorStatusLayoutWithAnimation {
            if (dialogFragment.context != null) {
                callProcessPayment(dialogFragment.requireContext())
            }
        }
    }

    override fun onWebViewSuccess(instruction: String) {
        onWebviewVisible(false)
        // The 3DS result is stored on the config and the payment is resubmitted; malformed JSON
        // throws JSONException here.
        vadConfig.instructionResult = JSONObject(instruction)
        onExecutePayment()
    }

    override fun onWebViewError(webViewErrorResult: String, instruction: String?) {
        onWebviewVisible(false)
        // With a null or test-flagged instruction, only the web view is hidden; otherwise the flow
        // stops, an UNEXPECTED_ERROR is reported and the dialog closes.
        if (instruction != null && !isTestInstruction(instruction)) {
            /** Stop the process **/
            onProcessPaymentStatusChanged(ProcessPaymentStatus.STOP)
            SdkLogger.error(javaClass.toString(), "3DS2 authentication JS library failed unexpectedly: $webViewErrorResult")
            lyraHandler.onError(LyraException(LyraMobException.ErrorType.UNEXPECTED_ERROR.errorCode, LyraMobException.ErrorType.UNEXPECTED_ERROR.errorMessage))
            engineHandlerListener.onPaymentFinish()
            dialogFragment.dismissDialog()
            stopEventBus()
        }
    }

    override fun onDccChoiceSuccess(dccChoice: String) {
        onWebviewVisible(false)
        // The DCC choice is stored as redirectResult before the payment is resubmitted.
        vadConfig.redirectResult = JSONObject(dccChoice)
        onExecutePayment()
    }

    override fun onRedirectError(answer: String) {
        onWebviewVisible(false)
        if (dialogFragment.context != null) {
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        handleOnError(
            LyraException(
                LyraMobException.ErrorType.UNEXPECTED_ERROR.errorCode,
                LyraMobException.ErrorType.UNEXPECTED_ERROR.errorMessage
            )
        )
    }

    override fun onDccChoiceCancel() {
        onWebviewVisible(false)
        if (dialogFragment.context != null) {
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        // Cancelling DCC returns to the form with the error message hidden and reports nothing to
        // lyraHandler.
        dialogFragment.setErrorStatusMessageVisible(false)
    }

    override fun onReceiptClosed(response: String) {
        onWebviewVisible(false)
        if (dialogFragment.context != null) {
            GraphicUtil.restoreScreenOrientation(dialogFragment.requireContext())
        }
        // The dialog closes before the result is reported; a parse or modifyAnswer failure is
        // reported as UNEXPECTED_ERROR with the exception as cause.
        engineHandlerListener.onPaymentFinish()
        dialogFragment.dismissDialog()
        stopEventBus()

        try {
            val answer = JSONObject(response).getJSONObject("answer")
            val modifiedAnswer = VADClient.modifyAnswer(answer).toString()

            lyraHandler.onSuccess(LyraResponse(modifiedAnswer))
        } catch (exception: Exception) {
            lyraHandler.onError(
                LyraException(
                    LyraMobException.ErrorType.UNEXPECTED_ERROR.errorCode,
                    cause = exception
                )
            )
        }
    }

    /**
     * Malformed JSON or a missing isTesting flag both count as not testing.
     */
    private fun isTestInstruction(instruction: String?): Boolean {
        if (instruction != null) {
            try {
                return JSONObject(instruction).optBoolean("isTesting")
            } catch (e: JSONException) {
                return false
            }
        }

        return false
    }

    override fun onWebviewVisible(visible: Boolean) {
        // The visibility change is posted to the main looper, while the STOP status is published
        // at once on the calling thread.
        Handler(Looper.getMainLooper()).post { dialogFragment.setWebViewVisibility(visible) }
        onProcessPaymentStatusChanged(ProcessPaymentStatus.STOP)
    }

    /*
        Call Process USE CASES
     */
    internal fun callProcessPayment(context: Context) {
        // Without connectivity the error is raised before the state changes or the orientation is
        // locked.
        if (!GraphicUtil.hasConnectivity(context)) {
            handleOnError(LyraMobException(LyraMobException.ErrorType.NO_NETWORK))
            return
        }

        engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_RUNNING)

        GraphicUtil.closeSoftKeyboard(dialogFragment.paymentFormLayout)
        // Orientation stays locked during the request; the success, error, redirect-error,
        // DCC-cancel and receipt paths restore it.
        GraphicUtil.lockScreenOrientation(context)

        // Indicates whether a remote payment method requires authentication
        var authenticationRequired = false
        var redirectRequired = false
        var receiptRequired = false

        EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
        vadClient.processPayment(
            filterPaymentData(data),
            vadConfig,
            object : ClientCallback {
                override fun onFinally() {
                    // A 3DS, redirect or receipt handoff suppresses the status layout; the flags
                    // are then reset for the next round.
                    if (!authenticationRequired && !redirectRequired && !receiptRequired) {
                        dialogFragment.displayErrorStatusLayout()
                    }
                    authenticationRequired = false
                    redirectRequired = false
                    receiptRequired = false
                }

                override fun onAuthenticationRequired(instruction: String) {
                    // Each handoff marks the payment not running before loading the web view,
                    // which later resubmits through onExecutePayment.
                    engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_NOT_RUNNING)
                    authenticationRequired = true
                    dialogFragment.load3DS(instruction)
                }

                override fun onRedirectRequired(answer: String) {
                    engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_NOT_RUNNING)
                    redirectRequired = true
                    dialogFragment.loadRedirect(answer)
                }

                override fun onReceiptRequired(response: String) {
                    engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_NOT_RUNNING)
                    receiptRequired = true
                    dialogFragment.loadReceipt(response)
                }

                override fun onSuccess(content: String, httpStatus: Int, ecsPaymentId: String) {
                    // Listener, dialog, event bus and orientation are all finished before
                    // lyraHandler receives the response.
                    engineHandlerListener.onPaymentFinish()
                    dialogFragment.dismissDialog()
                    stopEventBus()
                    GraphicUtil.restoreScreenOrientation(context)
                    lyraHandler.onSuccess(LyraResponse(content))
                }

                override fun onError(exception: LyraException, content: String?, httpStatus: Int?) {
                    GraphicUtil.restoreScreenOrientation(context)
                    handleOnError(exception, content)
                }
            }
        )
    }

    /**
     * vadConfig.clean() runs first on every error. Terminal codes end the flow and report to
     * lyraHandler; all other codes keep the dialog open for a retry.
     */
    internal fun handleOnError(exception: LyraException, content: String? = null) {
        vadConfig.clean()
        dialogFragment.displayErrorStatusLayout()

        // finishing the SDK when it is needed
        if (exception.errorCode == LyraMobException.ErrorType.PAYMENT_REFUSED.errorCode
            || exception.errorCode == LyraMobException.ErrorType.PAYMENT_CANCELLED.errorCode
            || exception.errorCode == LyraMobException.ErrorType.SERVER_TIMEOUT_ERROR.errorCode
            || exception.errorCode == LyraMobException.ErrorType.INVALID_SERVER_RESPONSE.errorCode
            || exception.errorCode == LyraMobException.ErrorType.UNKNOWN_ORDER_STATUS.errorCode
            || exception.detailErrorCode == LyraMobException.DetailErrorType.DOMAIN_HOST_NOT_EXIST.detailErrorCode
            || exception.detailErrorCode == LyraMobException.DetailErrorType.DOMAIN_HOST_NOT_SECURE.detailErrorCode
            || exception.errorCode == "PSP_108"
            || exception.errorCode == LyraMobException.ErrorType.GOOGLE_PAY_DNA_METADATA_MALFORMED.errorCode
            || exception.errorCode == LyraMobException.ErrorType.CARD_PAYLOAD_INFO_ERROR.errorCode
            || exception.errorCode == LyraMobException.ErrorType.NO_SERVER_COMMUNICATION.errorCode
            || exception.errorCode.startsWith("INT_")
        ) {
            engineHandlerListener.onPaymentFinish()
            dialogFragment.dismissDialog()
            stopEventBus()
            // Null or blank content gives a null response.
            lyraHandler.onError(exception, content?.let { if (it.isNotBlank()) LyraResponse(it) else null })

            // Codes starting with "INT_" are also logged as internal errors.
            if (exception.errorCode.startsWith("INT_")) {
                SdkLogger.error(PaymentFormGenerator::class.java.toString(), "An internal error has occurred when calling processPayment: ", exception)
            }
        } else {
            engineHandlerListener.setCurrentState(EngineHandler.CurrentState.PAYMENT_NOT_RUNNING)

            // get fieldInError when the exception has PSP_002 error code
            var fieldInError: String? = null
            // Example: a detailErrorMessage ending in ": cvv" gives "cvv" if that name is in
            // SUPPORTED_FIELD_LIST; the first match in list order wins.
            if (exception.errorCode == "PSP_002") {
                fieldInError = DNAParserConstant.SUPPORTED_FIELD_LIST.find { field ->
                    exception.detailErrorMessage.contains(": $field")
                }
            }

            // clear fields when errors are not technicals
            clearFields()
            if (fieldInError != null) {
                displayErrorOnField(fieldInError)
            }

            dialogFragment.displayErrorStatusMessage(
                exception.errorMessage,
                exception.errorCode,
                vadConfig.mode
            )
        }
    }
}
