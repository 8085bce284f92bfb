/*
 * Runs the full-screen payment dialog. It inflates the dialog with the SDK theme and builds a
 * vertical form: card fields, a registration area, a pay button, an error status panel and, in
 * TEST mode, a test-card button. All payment logic goes to paymentFormGeneratorListener, which
 * calls back to expand or collapse fields, toggle the pay button, show errors and drive the
 * loading overlay. Lifecycle hooks pass pause, resume, save, restore and dismiss on to the
 * listener, and the activity orientation stays locked from onStart to onStop. 3DS, redirect and
 * receipt pages go to binding.webRenderer, and card scanning uses a Google Pay card recognition
 * intent from a PaymentsClient. dna and hideBackground must be set before onCreate, because
 * onCreate reads both.
 */
package com.ixleria.sdk.view

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.DialogFragment
import com.google.android.gms.wallet.PaymentCardRecognitionIntentRequest
import com.google.android.gms.wallet.PaymentCardRecognitionResult
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputLayout
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.databinding.PaymentSdkPaymentDialogBinding
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGeneratorListener
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormTokenGenerator
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.engine.paymentForm.renderer.CVVLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.CVVRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.BooleanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.ExpirationDateRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanLayoutRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.AbstractRenderer
import com.ixleria.sdk.engine.paymentForm.renderer.core.TestCardPopup
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.enums.EnvMode
import com.ixleria.sdk.model.enums.ProcessPaymentStatus
import com.ixleria.sdk.util.CurrencyUtil
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.util.GraphicUtil.Companion.getDimension
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.util.setSafeOnClickListener
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

/**
 * Implements FragmentCallback so the generator can push 3DS, redirect and receipt payloads through
 * load3DS, loadRedirect and loadReceipt. It is open so subclasses can hook afterInit and
 * afterActivityCreated.
 */
open class PaymentDialogFragment() : DialogFragment(), FragmentCallback {

    /**
     * The payment descriptor behind the header texts, the register flag, the test cards and mode
     * ("TEST" turns on the test-card button and the Wallet test environment). It is lateinit and
     * is read in onCreate, so it must be assigned before the fragment is created.
     */
    internal lateinit var dna: DNA
    /**
     * Receives every user action and lifecycle event. Calls made with ?. are skipped while it is
     * null, but fillCardData and the web loaders cast it directly.
     */
    internal var paymentFormGeneratorListener: PaymentFormGeneratorListener? = null
    /**
     * Read only by generateTestCardLayout. When false, the floating test-card button is hidden,
     * though its layout is still added in TEST mode.
     */
    internal var displayTestButton = false
    /**
     * Replaces the loading overlay text in onProcessPaymentStatusChanged when it is not blank.
     */
    private var customPopupLabel: String? = null
    /**
     * Read in onCreate for the dialog style, and in onViewCreated for the window animations, the
     * hidden toolbar and the transparent loading panel.
     */
    internal var hideBackground = false

    /**
     * Runs during construction, before any lifecycle callback, so afterInit overrides cannot rely
     * on views or a context.
     */
    init {
        afterInit()
    }

    internal open fun afterInit() {}

    /**
     * Created in onCreate from dna.mode. It is needed before requestPaymentCardRecognitionIntent
     * can run.
     */
    private lateinit var paymentsClient: PaymentsClient
    /**
     * Null until a recognition intent request succeeds. The scan result callback resets it to
     * null, because each pending intent is launched once.
     */
    private var cardRecognitionPendingIntent: PendingIntent? = null
    /**
     * Set by setScanButtonVisibility. startCardScan fetches a fresh intent only while this is
     * true.
     */
    private var isScanEnable = false
    /**
     * True while the loading overlay is shown. A second START is then ignored. Because the
     * instance is retained, the flag outlives view recreation, and onViewCreated clears it and
     * re-posts START when it is set.
     */
    private var processPaymentInProgress = false

    /**
     * Saved in onStart, before the orientation is locked, and put back in onStop.
     */
    private var originalOrientation: Int = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    /**
     * Throws between onDestroyView and the next onCreateView. Members that may run then check
     * _binding first.
     */
    val binding get() = _binding!!

    internal lateinit var rootPaymentLayout: ViewGroup
    internal lateinit var paymentFormLayout: ViewGroup
    private lateinit var registrationLayout: ViewGroup
    private var panLayoutRenderer: PanLayoutRenderer? = null
    internal lateinit var payBtn: Button
    private lateinit var errorStatusMessage: ViewGroup
    /**
     * Without a binding, this returns a new detached TextView, so text written to it is never
     * shown.
     */
    private val loadingStatusTextView: TextView
        get() {
            return if (_binding != null)
                (binding.loadingPanel.findViewById(R.id.loadingText) as TextView)
            else
                TextView(context)
        }


    private fun setLoadingStatusMessage(msg: String) {
        loadingStatusTextView.text = msg
    }

    /**
     * Blank input becomes the generic error line plus the "please try again" line. The color is
     * applied only when one is given, so otherwise the last color set stays. For example,
     * setErrorStatusMessage(" ") shows the two-line generic message in the current color.
     * Visibility is not touched here.
     */
    internal fun setErrorStatusMessage(errorStatusMessageString: String, color: Int? = null) {
        val text = errorStatusMessageString.ifBlank {
            "${getString(R.string.payment_sdk_generalErrorMsgText)}\n${
                getString(R.string.payment_sdk_please_try_again)
            }"
        }

        errorStatusMessage.findViewById<TextView>(R.id.loadingText).text = text

        color?.let {
            errorStatusMessage.findViewById<TextView>(R.id.loadingText).setTextColor(it)
        }
    }

    /**
     * Needs initErrorStatusLayout to have run, since errorStatusMessage is lateinit.
     */
    internal fun getErrorStatusMessage(): String{
        return errorStatusMessage.findViewById<TextView>(R.id.loadingText).text.toString()
    }

    /**
     * Set in onCreateView and cleared in onDestroyView.
     */
    internal var _binding: PaymentSdkPaymentDialogBinding? = null
    /**
     * The themed wrapper built in onCreateView. Views inflated through it pick up the SDK theme or
     * the configured one.
     */
    internal lateinit var fragmentContext: Context
    /**
     * Tells whether handleFullForm has added the expiry, CVV and extra fields. A collapse call
     * does something only while this is true.
     */
    internal var isFullFormDisplayed = false

    /**
     * setStyle must run before onCreateDialog builds the dialog, which is why the style is chosen
     * here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            if (hideBackground) R.style.PaymentSdkTransparentScreenDialogStyle else R.style.PaymentSdkFullScreenDialogStyle
        )

        // Reads dna.mode, so it throws if dna has not been assigned yet.
        paymentsClient = createPaymentsClient(requireActivity())
        // Keeps dna, the listener and the flags across configuration changes instead of rebuilding
        // the fragment.
        this.retainInstance = true
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog takes the theme chosen by setStyle in onCreate.
        return PaymentDialogBackDialog(
            owner = this,
            context = requireActivity(),
            themeId = theme
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val contextThemeWrapper = ContextThemeWrapper(
            activity,
            if (EngineHandler.themeResId != -1) EngineHandler.themeResId else R.style.PaymentSdkTheme
        )

        fragmentContext = contextThemeWrapper
        // The inflater is cloned with the themed context so every view in the binding resolves the
        // chosen theme's attributes.
        _binding = PaymentSdkPaymentDialogBinding.inflate(inflater.cloneInContext(contextThemeWrapper), container, false)

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If any RuntimeException occurs while building, the dialog is dismissed and the listener
        // is told the payment was cancelled.
        try {
            dialog!!.window?.apply {
                attributes?.apply {
                    windowAnimations = if (hideBackground) R.style.PaymentSdkPaymentTransparentDialogAnimations else R.style.PaymentSdkPaymentDialogAnimations
                }
            }

            // A payment still running when the view was recreated re-announces START through the
            // event bus; the flag is cleared first so that the new view takes it.
            if (processPaymentInProgress) {
                processPaymentInProgress = false
                EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.START))
            }

            if (Lyra.sdkMode != EnvMode.DEV) {
                // Outside DEV mode, FLAG_SECURE stops screenshots and screen recording of the card
                // form.
                dialog!!.window?.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
            }

            // Must run before onProcessPaymentStatusChanged, which copies the formatted amount out
            // of currencyTextView.
            showHeaderFields()

            // From API 35 the window is drawn edge to edge, so the toolbar and the web layout must
            // leave room for the system bars themselves.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val backBtnView = binding.paymentSdkPaymentHeaderInclude.paymentToolbar
                // Captured once outside the listener so repeated inset passes do not stack. With a
                // base of 8 px and a 24 px status bar, the padding is always 32 px, never 56.
                val paddingTop = backBtnView.paddingTop

                ViewCompat.setOnApplyWindowInsetsListener(backBtnView) { view, insets ->
                    val statusBarInset = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
                    view.updatePadding(top = paddingTop + statusBarInset)
                    WindowInsetsCompat.CONSUMED
                }

                // The web layout's bottom margin equals the navigation bar height, so web content
                // ends above the bar.
                ViewCompat.setOnApplyWindowInsetsListener(binding.webViewLayout) { webLayout, insets ->
                    val navigationBarInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
                    val layoutParam = webLayout.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParam.bottomMargin = navigationBarInset
                    webLayout.layoutParams = layoutParam
                    WindowInsetsCompat.CONSUMED
                }
            }

            if (hideBackground) {
                binding.paymentSdkPaymentHeaderInclude.paymentToolbar.visibility = View.GONE
                binding.loadingPanel.setBackgroundColor(
                    resources.getColor(
                        R.color.payment_sdk_transparent
                    )
                )
            }

            // Must come before generateLayout, which adds payBtn to the root. payBtn is lateinit.
            createPayBtn()

            generateLayout()
            binding.formLayoutScrollView.addView(rootPaymentLayout)

            // Subclasses may override this. The default tells the listener the dialog is showing.
            afterActivityCreated()

            if (savedInstanceState != null) {
                // Only a recreated fragment has saved state for the listener to restore.
                paymentFormGeneratorListener?.restoreState(savedInstanceState)
            }

            // Tapping the NFC overlay dismisses it.
            binding.nfcLayout.nfcLinearLayout.setOnClickListener {
                binding.nfcLayout.nfcLinearLayout.visibility = GONE
            }

            // Only token payments whose card needs no CVV are submitted without user input.
            if (shouldSubmitAutomatically()) {
                submitFormAutomatically()
            }
        } catch (e: RuntimeException) {
            Log.w(TAG, "Unexpected error on payment dialog creation", e)
            dismissDialog()
            paymentFormGeneratorListener?.onPaymentCancelSelected()
        }
    }

    internal open fun afterActivityCreated() {
        paymentFormGeneratorListener?.onDialogShowed()
    }

    /**
     * Returns true only when the listener is a PaymentFormTokenGenerator and the token card's
     * "securityCode" field is not required. Any exception gives false, including the
     * NoSuchElementException that first throws when no such field exists.
     */
    private fun shouldSubmitAutomatically(): Boolean {
        if (paymentFormGeneratorListener !is PaymentFormTokenGenerator) {
            return false
        }


        return try {
            val requiredCvv = (paymentFormGeneratorListener as PaymentFormTokenGenerator)
                .token
                .card
                .fieldList.first { it.name == "securityCode" }
                .isRequired

            !requiredCvv
        }catch (e: Exception){
            false
        }
    }

    /**
     * The click happens only if the button is enabled and visible. createPayBtn leaves it GONE, so
     * this has effect only if something made it visible earlier in onViewCreated.
     */
    private fun submitFormAutomatically(){
        if (payBtn.isEnabled) {
            if (payBtn.visibility == View.VISIBLE) {
                payBtn.performClick()
            }
        }
    }

    /**
     * Can be called off the main thread, because the change is posted to the main looper. It does
     * nothing until displayPanRenderer has stored a renderer.
     */
    internal fun setNfcButtonVisibility(visible: Boolean){
        Handler(Looper.getMainLooper()).post {
            panLayoutRenderer?.setNfcChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }

    /**
     * The listener is notified before the base class finishes the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        paymentFormGeneratorListener?.onDialogDismissed()
        super.onDismiss(dialog)
    }

    /**
     * Inflated without a parent and hidden. handleFullForm fills it and shows it only when a
     * "doRegister" renderer exists. As a side effect it also sets the registrationLayout field.
     */
    private fun buildRegistrationLayout(context: Context): LinearLayout {
        registrationLayout = LayoutInflater.from(context)
            .inflate(R.layout.payment_sdk_registration_layout, null) as LinearLayout
        registrationLayout.visibility = GONE

        return registrationLayout as LinearLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Runs after super, so the listener's entries go into the same bundle that onViewCreated
        // later passes to restoreState.
        paymentFormGeneratorListener?.saveState(outState)
    }

    /**
     * Removes every form child except the PAN main layout and TextViews. Children are collected
     * first, because removing while walking by index would shift the remaining children and skip
     * some.
     */
    private fun removeAllRenderer(forwardAnimAllowed: Boolean) {
        val toRemove = ArrayList<View>()

        for (i in 0 until paymentFormLayout.childCount) {
            val child = paymentFormLayout.getChildAt(i)

            if (child.id != R.id.payment_sdk_pan_main_layout && child !is TextView) {
                toRemove.add(child)
            }
        }

        toRemove.forEach {
            if (forwardAnimAllowed) {
                // animate() returns the same animator each time, so the end action below fires
                // when this 300 ms fade ends, and only then is the view removed.
                it.animate().alpha(0f).duration = 300

                it.animate().withEndAction {
                    removeRendererView(it)
                }
            } else {
                removeRendererView(it)
            }
        }
    }

    /**
     * Before removal, LinearLayout containers are emptied so their renderer views lose their
     * parent and can be added under a new parent later. TextInputLayout is left intact even though
     * it subclasses LinearLayout.
     */
    private fun removeRendererView(rendererView: View) {
        if (rendererView is LinearLayout && rendererView !is TextInputLayout) {
            rendererView.removeAllViews()
        }

        paymentFormLayout.removeView(rendererView)
    }

    /**
     * With isFull true, the expanded form is rebuilt: old fields are removed, then a row holding
     * expiry, spacer and CVV is added, then the remaining fields, then the registration checkbox.
     * With isFull false, the form collapses only if it is currently expanded.
     */
    internal fun handleFullForm(
        isFull: Boolean,
        requestFocus: Boolean = true,
        fieldRendererList: List<AbstractRenderer>,
        cvvLayoutRenderer: CVVLayoutRenderer?
    ) {
        if (isFull) {
            // Removal is immediate rather than animated, so the renderer views are detached before
            // the code below adds them again.
            removeAllRenderer(forwardAnimAllowed = false)

            val linearLayout = LinearLayout(fragmentContext).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            val expireDate = fieldRendererList.firstOrNull { it is ExpirationDateRenderer }

            expireDate?.let {
                val view = expireDate.view
                view.alpha = 0f
                view.animate().alpha(1f).duration = 300

                if (requestFocus) {
                    // Posted so focus is requested after the view is attached in this pass.
                    Handler(Looper.getMainLooper()).post {
                        view.requestFocus()
                    }
                }
            }

            cvvLayoutRenderer?.let {
                it.alpha = 0f
                it.animate()?.alpha(1f)?.duration = 300
                it.animate()?.withEndAction {
                    // The CVV takes focus at the end of its fade only when there is no expiry
                    // field to focus instead.
                    if (requestFocus && expireDate == null) {
                        activity?.runOnUiThread { it.getFieldRenderer().getView().requestFocus() }
                    }
                }
            }

            expireDate?.let {
                linearLayout.addView(expireDate.view)
            }

            val blank = Space(fragmentContext)

            // The zero-width spacer's weight sets its share of the row. With both fields it gets
            // 0.25 between them, with expiry only 0.75 after it, and with CVV only 0.65 after it.
            if (cvvLayoutRenderer != null || expireDate != null) {
                val blankLayoutParam = LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT
                )

                if (cvvLayoutRenderer != null && expireDate != null) {
                    blankLayoutParam.weight = 0.25F
                } else if (cvvLayoutRenderer == null && expireDate != null) {
                    blankLayoutParam.weight = 0.75F
                } else if (cvvLayoutRenderer != null && expireDate == null) {
                    blankLayoutParam.weight = 0.65F
                }
                blank.layoutParams = blankLayoutParam
            }

            // Child order is expiry, spacer, CVV; or CVV, spacer; or expiry, spacer. The row is
            // added only when it holds a field.
            cvvLayoutRenderer?.let {
                if (expireDate != null) {
                    linearLayout.addView(blank)
                }
                linearLayout.addView(cvvLayoutRenderer)
                if (expireDate == null) {
                    linearLayout.addView(blank)
                }
            } ?: run {
                expireDate?.let {
                    linearLayout.addView(blank)
                }
            }

            if (cvvLayoutRenderer != null || expireDate != null) {
                paymentFormLayout.addView(linearLayout)
            }

            // Every other field except PAN, expiry, CVV and "doRegister" fades in and is appended
            // after the row, in list order.
            fieldRendererList.forEach {
                if (it !is PanRenderer && it !is ExpirationDateRenderer && it !is CVVRenderer && it.field.name != "doRegister" ) {
                    val view = it.view
                    view.alpha = 0f
                    view.animate().alpha(1f).duration = 300

                    paymentFormLayout.addView(it.view)
                }
            }

            val registrationRender = fieldRendererList.firstOrNull { it.field.name == "doRegister" }

            registrationRender?.let {
                // The childCount check keeps a repeat expansion from adding the checkbox view a
                // second time.
                if (registrationLayout.childCount == 0) {
                    registrationLayout.addView(registrationRender.view)
                }
                registrationLayout.visibility = VISIBLE
            }

            isFullFormDisplayed = true
        } else if (isFullFormDisplayed) {
            // Collapsing fades the extra fields out. The first BooleanRenderer's view is taken out
            // of the registration area, which is then hidden.
            removeAllRenderer(forwardAnimAllowed = true)

            val booleanRenderer = fieldRendererList.firstOrNull { it is BooleanRenderer }

            booleanRenderer?.let {
                registrationLayout.removeView(booleanRenderer.view)
                registrationLayout.visibility = GONE
            }

            isFullFormDisplayed = false
        }
    }

    /**
     * Can be called from any thread, and does nothing if the dialog is already gone.
     */
    internal fun dismissDialog() {
        Handler(Looper.getMainLooper()).post {
            dialog?.dismiss()
        }
    }

    /**
     * Sets the text and the error color only. displayErrorStatusLayout makes the panel visible.
     */
    internal fun displayErrorStatusMessage(errorMessage: String, errorCode: String, mode: String){
        setErrorStatusMessage(
            calculateStatusMessage(errorMessage, errorCode),
            ContextCompat.getColor(fragmentContext, R.color.payment_sdk_statusMessage_error_text_color)
        )
    }

    /**
     * Looks up a string resource named "payment_sdk_error_" plus errorCode. If it exists, the
     * result is "<localized text> (<code>)" followed by the retry line. If not, the server's
     * errorMessage is used in the same shape, provided it is not blank or the text "null".
     * Otherwise the result is an empty string, which setErrorStatusMessage turns into the generic
     * text. For example, code "ABC" with a matching resource gives "<text> (ABC)\n<retry line>".
     */
    internal fun calculateStatusMessage(errorMessage: String, errorCode: String): String {
        var statusMessage = ""
        val errorCodeRetrieved =
            if (errorCode.isNotBlank() && errorCode.lowercase(Locale.getDefault()) != "null") " ($errorCode)" else ""
        val errorMsgId =
            fragmentContext.resources.getIdentifier(
                "payment_sdk_error_$errorCode",
                "string", context?.packageName
            )

        if (errorMsgId != 0) {
            val retrivedErrorMessage = fragmentContext.getString(errorMsgId)
            statusMessage =
                "$retrivedErrorMessage$errorCodeRetrieved\n${
                    getString(R.string.payment_sdk_please_try_again)
                }"
        } else {
            SdkLogger.warning(
                PaymentDialogFragment::class.java.toString(),
                "No error message found for error $errorCode in translation files"
            )
            if (errorMessage.isNotBlank() && errorMessage.lowercase(Locale.getDefault()) != "null") {
                statusMessage =
                    "$errorMessage$errorCodeRetrieved\n${
                        getString(R.string.payment_sdk_please_try_again)
                    }"
            }
        }

        return statusMessage
    }

    /**
     * Title priority is order id, then the registration title, then the default title. The amount
     * is shown only for payments, not registrations.
     */
    private fun showHeaderFields() {
        // Order ID and title of order fields
        val orderId = dna.orderId
        if (!orderId.isNullOrEmpty()) {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(R.string.payment_sdk_order_title, dna.orderId)
        } else if (dna.isRegister) {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(R.string.payment_sdk_order_register_default_title)
        } else {
            binding.paymentSdkPaymentHeaderInclude.orderTextView.text = getString(R.string.payment_sdk_order_default_title)
        }

        // Shop name field
        binding.paymentSdkPaymentHeaderInclude.shopNameView.text = dna.shopName

        // Currency and amount field
        if (!dna.isRegister) binding.paymentSdkPaymentHeaderInclude.currencyTextView.text = "${CurrencyUtil.formatCurrencyAmount(dna.amount, dna.currency, Locale.getDefault())} ${dna.currency}"
    }

    override fun onPause() {
        super.onPause()

        // Any RuntimeException from the listener closes the dialog instead of reaching the host.
        try {
            paymentFormGeneratorListener?.onFragmentPaused()
        } catch (e: RuntimeException){
            dismissDialog()
        }

    }

    override fun onResume() {
        super.onResume()

        // Same handling as onPause: a listener failure on resume dismisses the dialog.
        try {
            paymentFormGeneratorListener?.onFragmentResumed()
        } catch (e: RuntimeException){
            dismissDialog()
        }
    }

    override fun onStart() {
        super.onStart()
        activity?.apply {
            // Saves the host's requested orientation, then locks the current one while the dialog
            // is started.
            originalOrientation = requestedOrientation
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }

        // The back button closes the NFC overlay first, then the receipt if one is shown, and only
        // otherwise cancels the payment.
        binding.paymentSdkPaymentHeaderInclude.paymentSdkHeaderBackButton.setOnClickListener {
            context?.let {
                GraphicUtil.restoreScreenOrientation(requireContext())
            }

            if (isNfcLayoutDisplayed()) {
                hideNfcLayout()
            } else if (isReceiptDisplayed()) {
                paymentFormGeneratorListener?.onReceiptClosed(binding.webRenderer.response)
            } else {
                dismissDialog()
                paymentFormGeneratorListener?.onPaymentCancelSelected()
            }
        }

        // Back-key or outside-touch cancels also report a cancel. displayLoadingPanel turns
        // cancelling off while a payment runs.
        dialog!!.setOnCancelListener {
            paymentFormGeneratorListener?.onPaymentCancelSelected()
        }
    }

    override fun onStop() {
        activity?.apply {
            // The saved orientation is put back before the base onStop.
            requestedOrientation = originalOrientation
        }
        super.onStop()
    }

    /**
     * Builds a browser-style device description that the pay button sends to the listener. Sizes
     * are in dp of the form's scroll view, not the screen. For example, a height of 2400 px, a 126
     * px navigation bar and density 3 give (2400 - 126) / 3 = 758.
     */
    private fun getDeviceInformation(): JSONObject {
        val device = JSONObject()
        device.put("deviceType", "BROWSER")
        device.put("colorDepth", "24")
        device.put("acceptHeader", "application/json")
        device.put("javaEnabled", true)
        device.put("language", Locale.getDefault().language.lowercase(Locale.getDefault()))
        val pxDensity = resources.displayMetrics.density
        val formScrollViewHeight: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val paddingBottomSystem = ViewCompat.getRootWindowInsets(binding.formLayoutScrollView)?.getInsets(WindowInsetsCompat.Type.navigationBars())?.bottom ?: 0
            ((binding.formLayoutScrollView.height - paddingBottomSystem) / pxDensity).roundToInt()
        } else {
            (binding.formLayoutScrollView.height / pxDensity).roundToInt()
        }
        device.put("screenHeight", formScrollViewHeight)
        val formScrollViewWidth = binding.formLayoutScrollView.width
        device.put("screenWidth", (formScrollViewWidth / pxDensity).roundToInt())
        // Offset in minutes, positive east of UTC. UTC+2 gives 7200000 / 1000 / 60 = 120.
        device.put("timeZoneOffset", TimeZone.getDefault().getOffset(Date().time) / 1000 / 60)
        device.put("userAgent", binding.webRenderer.settings.userAgentString)
        return device
    }

    /**
     * Runs on the UI thread. The overlay text is the custom label, else the registration text,
     * else a message with the order id and the header amount, else one with the amount only. START
     * is ignored while a payment is already in progress, and STOP always hides the overlay.
     */
    internal fun onProcessPaymentStatusChanged(processPaymentStatus: ProcessPaymentStatus) {
        activity?.runOnUiThread {
            val processInProgressMsg =
                customPopupLabel?.takeIf { it.isNotBlank() }
                    ?: run {
                        if (dna.isRegister) getString(R.string.payment_sdk_registerInProgress)
                        else dna.orderId?.let {
                            getString(R.string.payment_sdk_paymentInProgressWithOrder, dna.orderId, binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString())
                        } ?: getString(R.string.payment_sdk_paymentInProgress, binding.paymentSdkPaymentHeaderInclude.currencyTextView.text.toString())
                    }
            when {
                processPaymentStatus === ProcessPaymentStatus.START && !processPaymentInProgress -> {
                    displayLoadingPanel(processInProgressMsg)
                }
                processPaymentStatus === ProcessPaymentStatus.STOP -> {
                    hideLoadingPanel()
                }
            }
        }
    }


    /**
     * Makes the dialog cancellable again and scrolls to the scroll view's bottom coordinate, which
     * moves the view toward the end of the form.
     */
    private fun hideLoadingPanel() {
        binding.loadingPanel.visibility = GONE
        dialog!!.setCancelable(true)
        binding.formLayoutScrollView.smoothScrollTo(
            0,
            binding.formLayoutScrollView.bottom
        )
        processPaymentInProgress = false
    }

    /**
     * The dialog cannot be cancelled while the overlay is up.
     */
    private fun displayLoadingPanel(processInProgressMsg: String) {
        binding.loadingPanel.visibility = VISIBLE
        setLoadingStatusMessage(processInProgressMsg)
        dialog!!.setCancelable(false)
        processPaymentInProgress = true
    }

    /**
     * The button starts GONE, and handlePayButton or showPayButton reveals it. Its height comes
     * from a dimen, with 140 px when no context is attached. A click sends device information
     * before asking the listener to execute the payment.
     */
    private fun createPayBtn() {
        val payBtn =
            LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_pay_btn, null) as Button

        if (dna.isRegister && context != null) {
            payBtn.text =
                requireContext().resources.getString(R.string.payment_sdk_register_btn_text)
        }

        payBtn.visibility = GONE
        val height =
            context?.let {
                getDimension(requireContext(), R.dimen.payment_sdk_payBtn_height)
            } ?: 140

        val payBtnParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            height
        )

        payBtn.layoutParams = payBtnParams
        context?.let {
            payBtnParams.topMargin =
                getDimension(requireContext(), R.dimen.payment_sdk_payBtn_top_margin)
        }
        payBtnParams.gravity = Gravity.CENTER_HORIZONTAL
        payBtn.setSafeOnClickListener {
            paymentFormGeneratorListener?.onDeviceInformation(
                getDeviceInformation()
            )
            paymentFormGeneratorListener?.onExecutePayment()
        }

        this.payBtn = payBtn
    }

    /**
     * Does nothing unless the full form is shown. A valid form with no earlier payment error fades
     * the button in. A valid form after an error re-enables it. An invalid form with no error
     * hides the button and the error panel. An invalid form after an error disables the button but
     * leaves it visible.
     */
    fun handlePayButton(
        isFullFormDisplayed: Boolean,
        paymentFormValid: Boolean,
        atLeastOneProcessPaymentErrorReached: Boolean
    ) {
        if (isFullFormDisplayed){
            if (paymentFormValid) {
                if (atLeastOneProcessPaymentErrorReached) {
                    payBtn.isEnabled = true
                } else {
                    payBtn.alpha = 0f
                    payBtn.visibility = View.VISIBLE
                    payBtn.animate().alpha(1f).duration = 300
                }
            } else if (!atLeastOneProcessPaymentErrorReached) {
                payBtn.alpha = 0f
                payBtn.visibility = View.GONE

                if (errorStatusMessage.visibility != View.GONE) {
                    errorStatusMessage.alpha = 0f
                    setErrorStatusMessageVisible(false)
                }

            } else {
                payBtn.isEnabled = false
            }
        }
    }

    override fun load3DS(instruction: String) {
        paymentFormGeneratorListener?.let {
            // The listener must also implement WebViewCallback, otherwise this cast throws. The
            // same holds for loadRedirect and loadReceipt.
            binding.webRenderer.process3DS(instruction, it as WebViewCallback)
        }
    }

    override fun loadRedirect(answer: String) {
        paymentFormGeneratorListener?.let {
            binding.webRenderer.processRedirect(answer, it as WebViewCallback)
        }
    }

    override fun loadReceipt(response: String) {
        paymentFormGeneratorListener?.let {
            binding.webRenderer.processReceipt(response, it as WebViewCallback)
        }
    }


    /**
     * Root children, in order: the test-card layout at index 0 in TEST mode, the form, the
     * registration area, the pay button and the error status panel. Dividers are drawn between
     * them.
     */
    private fun generateLayout() {
        rootPaymentLayout = createRootPaymentLayout()
        paymentFormLayout =
            LayoutInflater.from(fragmentContext)
                .inflate(R.layout.payment_sdk_payment_form_layout, null) as LinearLayout

        rootPaymentLayout.addView(paymentFormLayout)

        rootPaymentLayout.addView(buildRegistrationLayout(fragmentContext))
        rootPaymentLayout.addView(payBtn)

        initErrorStatusLayout()
        rootPaymentLayout.addView(errorStatusMessage)

        if (dna.mode == "TEST") {
            addTestCardButton()
        }

    }

    /**
     * Reuses the status layout with its progress bar hidden. The panel stays GONE until
     * displayErrorStatusLayout shows it.
     */
    private fun initErrorStatusLayout() {
        errorStatusMessage =
            LayoutInflater.from(fragmentContext).inflate(
                R.layout.payment_sdk_payment_status_layout,
                null
            ) as ViewGroup

        // The params object is attached before its margins are set, and that works because the
        // view holds the same object.
        val statusLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        statusLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        errorStatusMessage.layoutParams = statusLayoutParams
        statusLayoutParams.topMargin =
            getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_top_margin)
        statusLayoutParams.leftMargin =
            getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_left_margin)
        statusLayoutParams.rightMargin =
            getDimension(fragmentContext, R.dimen.payment_sdk_paymentStatus_right_margin)

        errorStatusMessage.visibility = GONE
        errorStatusMessage.findViewById<View>(R.id.status_progress_bar).visibility =
            GONE
    }

    private fun createRootPaymentLayout(): LinearLayout {
        val rootPaymentLayout = LinearLayout(fragmentContext)
        // Letting the container take focus in touch mode gives focus a place to land that is not
        // an input field.
        rootPaymentLayout.isFocusableInTouchMode = true
        rootPaymentLayout.isFocusable = true

        rootPaymentLayout.orientation = LinearLayout.VERTICAL
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val paymentFormPadding = getDimension(
            fragmentContext, R.dimen.payment_sdk_paymentForm_padding
        )
        rootPaymentLayout.setPadding(
            paymentFormPadding,
            paymentFormPadding,
            paymentFormPadding,
            paymentFormPadding
        )

        rootPaymentLayout.layoutParams = layoutParams
        // With clipToPadding off, children can draw into the padding area.
        rootPaymentLayout.clipToPadding = false
        rootPaymentLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        rootPaymentLayout.dividerDrawable =
            ContextCompat.getDrawable(fragmentContext, R.drawable.payment_sdk_vertical_separator)
        return rootPaymentLayout
    }

    private fun generateTestCardLayout(): View {
        val layoutTestCard =
            LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_test_card_mode_layout, null) as ConstraintLayout
        val floatingActionButton = layoutTestCard.findViewById<FloatingActionButton>(R.id.floatingActionButton)
        // The popup is anchored to the root layout and offers the DNA brands and test cards. A
        // selection is handled by TestCardSelectedListener.
        floatingActionButton.setSafeOnClickListener {
            TestCardPopup(
                context = fragmentContext,
                view = rootPaymentLayout,
                testCardListener = TestCardSelectedListener(this),
                brandList = DNAUtil.getBrandNameList(dna),
                testCardsList = dna.testCards
            ).openTestCardPopup()
        }

        if (!displayTestButton)
            floatingActionButton.hide()

        return layoutTestCard
    }

    internal fun changePayButtonLabel(payButtonLabel: String) {
        payBtn.text = payButtonLabel
    }

    internal fun changeHeaderLabel(headerLabel: String) {
        binding.paymentSdkPaymentHeaderInclude.orderTextView.text = headerLabel
    }

    internal fun changePopupLabel(popupLabel: String) {
        // Takes effect on the next onProcessPaymentStatusChanged call.
        customPopupLabel = popupLabel
    }

    internal fun showPayButton(){
        payBtn.visibility = View.VISIBLE
    }

    internal fun isErrorStatusMessageVisible(): Boolean {
        return errorStatusMessage.visibility == View.VISIBLE
    }

    internal fun setErrorStatusMessageVisible(visible: Boolean) {
        // requireActivity throws if the fragment is detached.
        requireActivity().runOnUiThread {
            errorStatusMessage.visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    internal fun displayPanRenderer(panLayoutRenderer: PanLayoutRenderer){
        // The renderer is kept so the scan and NFC toggles can reach it later.
        paymentFormLayout.addView(panLayoutRenderer.rootView)
        this.panLayoutRenderer = panLayoutRenderer
    }

    internal fun setFocusOnView(viewWithFocus: Int){
        var field = paymentFormLayout.findViewById<View>(viewWithFocus)
        field.isFocusable = false
        field.requestFocus()
    }

    private fun addTestCardButton() {
        rootPaymentLayout.addView(generateTestCardLayout(), 0)
    }

    fun displayErrorStatusLayout() {
        // Does nothing before generateLayout has built the panel. Otherwise it fades in over 300
        // ms, then posts STOP on the event bus.
        if (!::errorStatusMessage.isInitialized) return
        errorStatusMessage.visibility = VISIBLE
        errorStatusMessage.alpha = 0f
        errorStatusMessage.animate().alpha(1f).duration = 300

        errorStatusMessage.animate().withEndAction {
            EventBus.getDefault().post(ProcessPaymentEvent(ProcessPaymentStatus.STOP))
        }
    }

    /**
     * Fades the panel out, hides it, then runs the callback.
     */
    internal fun hideErrorStatusLayoutWithAnimation(runnable: () -> Unit) {
        errorStatusMessage.alpha = 1f
        errorStatusMessage.animate().alpha(0f).duration = 300
        errorStatusMessage.animate().withEndAction {
            errorStatusMessage.visibility = GONE
            runnable()
        }
    }

    /**
     * Hides the NFC overlay, then fills PAN, expiry and holder name. The listener must be a
     * PaymentFormCardGeneratorListener, or the cast throws.
     */
    fun fillCardData(cardNumber: String, expirationDate: Date?, cardHolderName: String?) {
        binding.nfcLayout.nfcLinearLayout.visibility = GONE
        (paymentFormGeneratorListener as PaymentFormCardGeneratorListener).autoFillBasicCardData(
            cardNumber,
            expirationDate,
            cardHolderName
        )
        paymentFormGeneratorListener?.afterCardDataFilled()
    }

    fun displayTapYourCardNfcLayout() {
        // The NFC prompts share one overlay and differ only in text.
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner))
    }

    fun displayPleaseActivateNfcLayout() {
        updateNfcLayout(getString(R.string.payment_sdk_contactless_scanner_please_activate))
    }

    private fun hideNfcLayout() {
        binding.nfcLayout.nfcLinearLayout.visibility = GONE
    }

    private fun updateNfcLayout(text: String) {
        binding.nfcLayout.nfclayouttext.text = text
        // The keyboard is closed so it does not cover the overlay.
        GraphicUtil.closeSoftKeyboard(rootPaymentLayout)
        binding.nfcLayout.nfcLinearLayout.visibility = VISIBLE
    }

    internal fun scanButtonVisiblity(visible: Boolean) {
        // Posted to the main looper like setNfcButtonVisibility, and does nothing until a PAN
        // renderer is set.
        Handler(Looper.getMainLooper()).post {
            panLayoutRenderer?.setScanChoiceLayoutVisibility(visible)
            panLayoutRenderer?.updateScanNfcLayoutConstraint()
        }
    }



    fun isNfcLayoutDisplayed(): Boolean {
        // Returns false once the view is destroyed.
        return if (_binding != null) binding.nfcLayout.nfcLinearLayout.visibility == View.VISIBLE else false
    }

    /**
     * Registered in a property initializer, that is, during construction, because
     * registerForActivityResult must be called before the fragment is created. The cached intent
     * is cleared on every result, and results other than RESULT_OK are ignored.
     */
    private val cardScanLauncher = registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        cardRecognitionPendingIntent = null
        when (result.resultCode) {
            Activity.RESULT_OK -> {
                result.data?.let { data ->
                    PaymentCardRecognitionResult.getFromIntent(data)
                        ?.let { handlePaymentCardRecognitionSuccess(it) }
                }
            }
        }
    }

    /**
     * Create a [PaymentsClient] in the Google Wallet test or production environment, depending on the DNA mode.
     *
     * @param activity from which to create the [PaymentsClient]
     */
    fun createPaymentsClient(activity: Activity): PaymentsClient {
        // Any mode other than "TEST" selects the production environment.
        val walletOptions = Wallet.WalletOptions.Builder().setEnvironment(
            if (dna.mode == "TEST") {
                WalletConstants.ENVIRONMENT_TEST
            } else {
                WalletConstants.ENVIRONMENT_PRODUCTION
            }
        ).build()
        return Wallet.getPaymentsClient(activity, walletOptions)
    }

    /**
     * Asynchronous. On success it caches the pending intent, shows the scan choice and runs
     * onSuccess. On failure it logs and hides the scan choice, and onSuccess is not called.
     */
    internal fun requestPaymentCardRecognitionIntent(onSuccess: () -> Unit = {}) {
        val request = PaymentCardRecognitionIntentRequest.getDefaultInstance()


        paymentsClient.getPaymentCardRecognitionIntent(request)
            .addOnSuccessListener { result ->
                cardRecognitionPendingIntent = result.paymentCardRecognitionPendingIntent
                scanButtonVisiblity(true)
                onSuccess()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Payment card ocr not available.", e)
                scanButtonVisiblity(false)
            }
    }

    /**
     * false hides the scan choice at once. true shows it only after a recognition intent has been
     * obtained.
     */
    internal fun setScanButtonVisibility(visible: Boolean){
        isScanEnable = visible
        if (!visible){
            scanButtonVisiblity(false)
            return
        }

        requestPaymentCardRecognitionIntent()
    }

    private fun startCardScan() {
        // With no cached intent and scanning enabled, a fresh intent is fetched and launched from
        // its callback. Otherwise the cached one is launched directly.
        if (cardRecognitionPendingIntent == null && isScanEnable){
            requestPaymentCardRecognitionIntent {
                val intentSenderRequest = IntentSenderRequest.Builder(cardRecognitionPendingIntent!!.intentSender).build()
                cardScanLauncher.launch(intentSenderRequest)
            }

            return
        }

        val intentSenderRequest = IntentSenderRequest.Builder(cardRecognitionPendingIntent!!.intentSender).build()
        cardScanLauncher.launch(intentSenderRequest)
    }

    /**
     * Fills the card fields from the [PaymentCardRecognitionResult] returned by the
     * Google Pay card recognition activity.
     */
    private fun handlePaymentCardRecognitionSuccess(
        paymentCardRecognitionResult: PaymentCardRecognitionResult
    ) {
        // Frees rotation again after a scan. onStop still restores the host's saved orientation.
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_SENSOR

        val pan = paymentCardRecognitionResult.pan

        val expirationText = paymentCardRecognitionResult.creditCardExpirationDate?.let {
            // Month 3, year 2027 formats as "03/2027". When "MM/yy" parses a year that is not
            // exactly two digits, it takes the year literally, so this becomes March 2027.
            String.format("%02d/%d", it.month, it.year)
        }

        try {
            val formatter = SimpleDateFormat("MM/yy")
            var expiryDate: Date? = null
            // If no date was read, a toast is shown and the PAN is still filled with a null
            // expiry.
            expirationText?.let {
                expiryDate = formatter.parse(expirationText)
            } ?: run {
                Log.w(
                    TAG,
                    "Expiration cannot be retrieved (Expired or failed to be read)"
                )
                Toast.makeText(
                    fragmentContext,
                    getString(R.string.payment_sdk_scan_card_expiration_failed),
                    Toast.LENGTH_LONG
                ).show()
            }

            // Call method to fill in the fields
            fillCardData(pan, expiryDate, "")
        } catch (e: Exception) {
            // Parse and fill failures are logged and reported with a toast, leaving the form
            // unchanged.
            Log.e(TAG, "Error during card scanning ${e.cause} - ${e.message}")
            Toast.makeText(
                fragmentContext,
                getString(R.string.payment_sdk_scan_card_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun openScanActivity() {
        startCardScan()
    }

    fun setWebViewVisibility(visible: Boolean) {
        // Does nothing once the view is destroyed.
        if (_binding == null) return

        if (visible) {
            binding.webViewLayout.visibility = VISIBLE
        } else {
            binding.webViewLayout.visibility = GONE
        }
    }


    fun isRedirectRunning(): Boolean {
        // Returns false when no view exists.
        return _binding != null && binding.webRenderer.isRedirectRunning()
    }


    // region receipt
    fun isReceiptDisplayed(): Boolean {
        // Returns false when no view exists, so the back button falls through to cancelling.
        return _binding != null && binding.webRenderer.isReceiptDisplayed()
    }

    fun closeReceipt() {
        // Passes the web renderer's stored response on to the listener.
        if (_binding != null && isReceiptDisplayed()) {
            paymentFormGeneratorListener?.onReceiptClosed(binding.webRenderer.response)
        }
    }


    override fun onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog from reporting a
        // dismissal when it is torn down with the view during recreation.
        if (dialog != null && retainInstance) {
            dialog?.setDismissMessage(null)
        }
        super.onDestroyView()
        // Cleared after super, so view teardown can still use the binding.
        _binding = null
    }

    override fun onDetach() {
        // A dialog still showing when the fragment detaches is dismissed.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
        }
        super.onDetach()
    }

    // endregion
    companion object {
        /**
         * Log tag used for the scan and creation messages.
         */
        const val TAG: String = "PaymentDialogFragment"
        const val REQUEST_CODE_SCAN_CARD = 1
    }
}
