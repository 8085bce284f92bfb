/*
 * Chooses which payment screen to show from a server response and tracks what is on screen through
 * a single state field. process parses the form token into a DNA model and a VADConfig, then opens
 * a card form, a Google Pay flow, a saved-token form or the payment selector. The form generators,
 * the selector, the Google Pay fragment and the loader call back into this object through its
 * listener interfaces. currentState stops a second form from opening and decides how a cancel is
 * handled. process must run before any launch or listener method, because dna and vadConfig are
 * lateinit and are read by all of them.
 */
package com.ixleria.sdk.engine

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.google.android.gms.wallet.PaymentData
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormCardGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGooglePayGenerator
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormTokenGenerator
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAGenerator
import com.ixleria.sdk.model.ExtendedProcessOptions
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.model.enums.AppId
import com.ixleria.sdk.model.enums.LyraPaymentMethods
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.view.GooglePayFragment
import com.ixleria.sdk.view.GooglePayListener
import com.ixleria.sdk.view.LoaderDialogFragment
import com.ixleria.sdk.view.PaymentSelectorFragment

/**
 * Class handling the algorithm that will choose the UI to display and the payment .
 */
internal class EngineHandler(private var fragmentManager: FragmentManager, internal var lyraHandler: LyraHandler) : EngineHandlerListener, GooglePayListener, QuitPaymentDialogFragmentListener, LoaderDialogFragmentListener {
    /**
     * Screen phases tracked in currentState. The form states block new forms, and
     * PAYMENT_SELECTOR_DISPLAYED blocks a second selector and makes a cancel ask for confirmation;
     * any value can also be set from outside through setCurrentState.
     */
    enum class CurrentState {
        NONE,
        PAYMENT_FORM_CARD_DISPLAYED,
        PAYMENT_FORM_TOKEN_DISPLAYED,
        PAYMENT_FORM_GOOGLEPAY_DISPLAYED,
        PAYMENT_SELECTOR_DISPLAYED,
        PAYMENT_RUNNING,
        PAYMENT_NOT_RUNNING,
    }

    // region Variables
    private var quitPaymentDialogFragment: QuitPaymentDialogFragment? = null

    /**
     * Assigned only by process; reading dna or vadConfig before the first process call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var dna: DNA
    private lateinit var vadConfig: VADConfig
    internal var currentState: CurrentState = CurrentState.NONE
    /**
     * Most recent form generator; cancelPayment reaches its dialogFragment to close a receipt or
     * dismiss the form. A later launch replaces it.
     */
    private var lastPaymentFormGenerator: PaymentFormGenerator? = null
    /**
     * Stays null until a selector is shown; onPaymentCanceled uses null to tell whether there is a
     * selector to go back to.
     */
    internal var paymentSelectorFragment: PaymentSelectorFragment? = null
    private lateinit var googlePayFragment: GooglePayFragment
    /**
     * Recreated on each displayLoading call, so dismissLoading only closes the latest loader.
     */
    private lateinit var loaderDialogFragment: LoaderDialogFragment
    //endregion


    /**
     * Build the DNA from the server response and display the matching payment UI.
     *
     * @param serverResponse JSON response.
     * @param options Extended processing options.
     */
    @Synchronized
    fun process(serverResponse: String, options: ExtendedProcessOptions) {
        // Catching Throwable means parse or UI failures reach lyraHandler.onError rather than
        // propagating to the caller.
        try {
            val formToken = DNAGenerator.extractFormToken(serverResponse)
            dna = DNAGenerator.generate(formToken)
            vadConfig = VADConfig(
                Lyra.publicKey,
                formToken,
                dna.mode,
                dna.apiRestVersion,
                dna.jSessionId,
                dna.shopName,
                options
            )

            // Order matters: a method forced through options wins over the DNA contents, then a
            // forced token, then the selector cases. For example, one category with two tokens and
            // forceToken false skips the first four branches and opens the selector through the
            // tokenList branch.
            when {
                vadConfig.methodPaymentType == LyraPaymentMethods.CARD ->
                    launchCardPayment(dna)
                vadConfig.methodPaymentType == LyraPaymentMethods.GOOGLE_PAY ->
                    launchGooglePayPayment(dna)

                // With forceToken set but an empty token list, this branch is skipped and the
                // later rules decide.
                dna.forceToken && dna.tokenList.firstOrNull() != null  ->
                    launchTokenPayment(dna, dna.tokenList.first())
                dna.categoryList.size > 1 -> {
                    // Removes any GooglePayFragment hosted in android.R.id.content before the
                    // selector appears.
                    removeGooglePayFragment()
                    launchPaymentSelector()
                }
                dna.tokenList.isNotEmpty() -> {
                    removeGooglePayFragment()
                    launchPaymentSelector()
                }
                // Reached only when categoryList has at most one entry and there are no tokens. An
                // empty categoryList makes the index read throw, which the catch below reports as
                // UNEXPECTED_ERROR.
                dna.googlePayForm ==  null ->
                    when (dna.categoryList[0].appId) {
                        AppId.CARD ->
                            launchCardPayment(dna)
                    }
                else -> {
                    removeGooglePayFragment()
                    launchPaymentSelector()
                }
            }
        } catch (exception: Throwable) {
            // SDK exceptions go to the handler unchanged. Anything else is wrapped as
            // UNEXPECTED_ERROR, keeping the original as its cause, and is also logged.
            if (exception is LyraException) {
                lyraHandler.onError(exception)
            } else {
                val lyraException = LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, exception)
                lyraHandler.onError(lyraException)
                SdkLogger.error(Lyra::class.java.toString(), lyraException.errorMessage, lyraException)
            }

            // manually close bottom sheet
            paymentSelectorFragment?.dismiss()
        }
    }

    /**
     * Reads the dna field, so it relies on process having run.
     */
    override fun onGooglePaySelected(paymentData: PaymentData, agreementUUid: String) {
        startGooglePayPayment(dna, paymentData, agreementUUid)
    }

    private fun displayLoading() {
        loaderDialogFragment = LoaderDialogFragment.newInstance(this)
        loaderDialogFragment.show(fragmentManager, loaderDialogFragment.tag)
    }

    private fun dismissLoading() {
        // Returns early if no loader was ever shown, so a finish or dismiss callback arriving
        // before displayLoading does not throw.
        if (!::loaderDialogFragment.isInitialized) {
            return
        }
        loaderDialogFragment.dismiss()
    }
    // region Launch UI methods

    override fun onDismissFragment() {
        dismissLoading()
    }

    /**
     * Launch the payment selector UI if is not already displayed.
     */
    @Synchronized
    private fun launchPaymentSelector() {
        // Prevents stacking a second selector. onNoClickListener resets the state to NONE first so
        // that this check lets it reopen.
        if (currentState != CurrentState.PAYMENT_SELECTOR_DISPLAYED) {
            paymentSelectorFragment = PaymentSelectorFragment.newInstance(
                vadConfig,
                dna,
                this
            )
            paymentSelectorFragment!!.show(fragmentManager, paymentSelectorFragment!!.tag)
            currentState = CurrentState.PAYMENT_SELECTOR_DISPLAYED
        }
    }

    /**
     * Return true if no payment form is displayed.
     */
    private fun noPaymentFormDisplayed() =
        currentState != CurrentState.PAYMENT_FORM_CARD_DISPLAYED &&
                currentState != CurrentState.PAYMENT_FORM_TOKEN_DISPLAYED &&
                currentState != CurrentState.PAYMENT_FORM_GOOGLEPAY_DISPLAYED

    /**
     * Launch card payment UI (only if there is no payment form already displayed.
     * @param dna The DNA model used to build the UI
     */
    @Synchronized
    private fun launchCardPayment(dna: DNA) {
        // Creating the generator is the only step taken here. Setting the state afterwards makes
        // later launch calls do nothing until the state leaves the form states, for example
        // through onPaymentFinish or setCurrentState.
        if (noPaymentFormDisplayed()) {
            lastPaymentFormGenerator =
                    PaymentFormCardGenerator(
                        dna,
                        lyraHandler,
                        vadConfig,
                        fragmentManager,
                        this
                    )
            currentState = CurrentState.PAYMENT_FORM_CARD_DISPLAYED
        }

    }

    /**
     * Launch token payment UI (only if there is no payment form already displayed.
     * @param dna The DNA model used to build the UI
     * @param token The associated token
     */
    @Synchronized
    private fun launchTokenPayment(dna: DNA, token: Token) {
        if (noPaymentFormDisplayed()) {
            lastPaymentFormGenerator =
                    PaymentFormTokenGenerator(
                        token,
                        dna,
                        lyraHandler,
                        vadConfig,
                        fragmentManager,
                        this
                    )
            currentState = CurrentState.PAYMENT_FORM_TOKEN_DISPLAYED
        }
    }

    /**
     * Launch google pay payment UI (only if there is no payment form already displayed.
     * @param dna The DNA Model used to the build the UI
     */
    @Synchronized
    private fun  launchGooglePayPayment(dna:DNA) {
        // Without a Google Pay form in the DNA, the handler gets GOOGLE_MISSING_IN_DNA, no
        // fragment is added and currentState is left unchanged.
        if(dna.googlePayForm ==  null) {
            lyraHandler.onError(LyraMobException(LyraMobException.ErrorType.GOOGLE_MISSING_IN_DNA))
            return
        }
        googlePayFragment = GooglePayFragment.newInstance(dna, this, true)

        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        val fragment: Fragment? = fragmentManager.findFragmentById(android.R.id.content)
        // If a GooglePayFragment already occupies the content view, it is replaced rather than
        // stacked under a new one.
        if (fragment is GooglePayFragment) {
            fragmentTransaction.replace(android.R.id.content, googlePayFragment)
        } else {
            fragmentTransaction.add(android.R.id.content, googlePayFragment)
        }
        fragmentTransaction.commit()
    }

    private fun removeGooglePayFragment() {
        val fragmentTransaction: FragmentTransaction = fragmentManager.beginTransaction()
        val fragment: Fragment? = fragmentManager.findFragmentById(android.R.id.content)
        if (fragment is GooglePayFragment) {
            fragmentTransaction.remove(fragment)
        }
        // The transaction is committed even when nothing was removed.
        fragmentTransaction.commit()
    }

    /**
     * Start the google pay payment (only if there is no payment form already displayed.
     * @param dna The DNA Model used to the build the UI
     * @param paymentInfo The Google Pay payment data
     * @param agreementUUid Identifier passed on to get the payload
     */
    @Synchronized
    private fun startGooglePayPayment(dna:DNA, paymentInfo: PaymentData, agreementUUid: String) {
        // Runs only when no form is shown, so a second Google Pay selection during an active form
        // is ignored.
        if (noPaymentFormDisplayed()) {
            lastPaymentFormGenerator =
                PaymentFormGooglePayGenerator(
                    paymentInfo,
                    dna,
                    lyraHandler,
                    vadConfig,
                    fragmentManager,
                    this
                )
            currentState = CurrentState.PAYMENT_FORM_GOOGLEPAY_DISPLAYED
            // show loading indicator here
            displayLoading()
            (lastPaymentFormGenerator as PaymentFormGooglePayGenerator).getPayload(agreementUUid)
        }
    }
    // endregion

    // region Listeners
    /**
     * Implement EngineHandlerListener :
     *
     * On category selected in the PaymentSelector.
     */
    override fun onCategorySelected(category : Category) {
        // The DNA narrowed to the chosen category is passed to the card form, and the dna field
        // itself is not reassigned here.
        launchCardPayment(DNAGenerator.transformDNAByCategory(dna, category))
    }

    /**
     * Implement EngineHandlerListener :
     *
     * On token selected in the PaymentSelector.
     */
    override fun onTokenSelected(token: Token) {
        launchTokenPayment(dna, token)
    }

    override fun onPaymentCanceled() {
        // Cancel from the selector asks for confirmation. Cancel from a form with a selector
        // behind it only sets the state back to the selector. With no selector, for example a card
        // form opened directly by process, the payment is cancelled at once.
        if (currentState == CurrentState.PAYMENT_SELECTOR_DISPLAYED) {
            showQuitPaymentDialog()
        } else {
            if (paymentSelectorFragment == null) {
                cancelPayment()
            } else {
                currentState = CurrentState.PAYMENT_SELECTOR_DISPLAYED
            }
        }
    }

    /**
     * On finish payment.
     */
    override fun onPaymentFinish() {
        // Resetting to NONE lets the next process call or selector choice open a form again.
        paymentSelectorFragment?.forceClose()
        currentState = CurrentState.NONE
        dismissLoading()
    }

    /**
     * Reset UI variables when payment selector is recreated, due to a configuration changed.
     */
    override fun onPaymentSelectorFragmentRecreated(paymentSelectorFragment: PaymentSelectorFragment) {
        // After a configuration change, the new instance and its fragment manager replace the old
        // ones, so later show calls and transactions use the live manager. The two callbacks below
        // do the same for the loader and the Google Pay fragment.
        this.paymentSelectorFragment = paymentSelectorFragment
        fragmentManager = paymentSelectorFragment.requireFragmentManager()
    }

    override fun onLoaderDialogFragmentRecreated(loaderDialogFragment: LoaderDialogFragment) {
        this.loaderDialogFragment = loaderDialogFragment
        fragmentManager = loaderDialogFragment.requireFragmentManager()
    }

    override fun onGooglePayFragmentRecreated(googlePayFragment: GooglePayFragment) {
        this.googlePayFragment = googlePayFragment
        fragmentManager = googlePayFragment.requireFragmentManager()
    }

    /**
     * Lets generators and fragments report phases such as PAYMENT_RUNNING, which cancelPayment and
     * the launch guards read.
     */
    override fun setCurrentState(state: CurrentState) {
        this.currentState = state
    }

    override fun onPaymentError(lyraException: LyraException) {
        lyraHandler.onError(lyraException)
    }

    // region QuitPaymentDialogFragment
    internal fun cancelPayment() {
        try {
            // A running payment is reported to the handler as PAYMENT_CANNOT_BE_CANCELLED and
            // goes on.
            if (currentState == CurrentState.PAYMENT_RUNNING) {
                lyraHandler.onError(
                    LyraMobException(LyraMobException.ErrorType.PAYMENT_CANNOT_BE_CANCELLED)
                )
                return
            }

            // A missing generator or dialog counts as no receipt. When a receipt is open, the
            // cancel only closes it; otherwise every open UI piece is dismissed and the handler
            // receives PAYMENT_CANCELLED.
            val lastResultDisplayed = lastPaymentFormGenerator?.dialogFragment?.isReceiptDisplayed()
                ?: false
            if (lastResultDisplayed) {
                lastPaymentFormGenerator?.dialogFragment?.closeReceipt()
            } else {
                currentState = CurrentState.NONE

                lastPaymentFormGenerator?.dialogFragment?.dismissDialog()
                paymentSelectorFragment?.dismiss()

                quitPaymentDialogFragment?.dismiss()

                lyraHandler.onError(LyraMobException(LyraMobException.ErrorType.PAYMENT_CANCELLED))
            }
        } catch (e: Throwable) {
            // Failures during teardown are only logged, and the handler is not notified of them.
            SdkLogger.warning("cancelPayment FAILED")
        }
    }

    /**
     * Display the Quit Payment Dialog.
     */
    private fun showQuitPaymentDialog() {
        val ft = fragmentManager.beginTransaction()
        // Removes any earlier QuitPaymentDialog found by tag, so that at most one is shown.
        val prev = fragmentManager.findFragmentByTag("QuitPaymentDialog")
        prev?.let {
            ft.remove(it)
        }
        ft.addToBackStack(null)

        quitPaymentDialogFragment = QuitPaymentDialogFragment()
        quitPaymentDialogFragment!!.setListener(this)
        // Not cancelable, so the dialog can only be left through Yes or No, which always call back
        // into this handler.
        quitPaymentDialogFragment!!.isCancelable = false
        quitPaymentDialogFragment!!.show(ft, "QuitPaymentDialog")
    }

    /**
     * OnYesClickListener, cancel the current payment.
     */
    override fun onYesClickListener() {
        cancelPayment()
    }

    /**
     * OnNoClickListener, cancel this Dialog and return to the PaymentSelector.
     */
    override fun onNoClickListener() {
        // The state is still PAYMENT_SELECTOR_DISPLAYED while the dialog is open. Without this
        // reset, launchPaymentSelector would skip the show call.
        currentState = CurrentState.NONE
        launchPaymentSelector()
    }

    /**
     * On config change, restore dismiss.
     */
    class QuitPaymentDialogFragment : DialogFragment() {
        /**
         * Set only through setListener, so an instance recreated by the system starts with a null
         * listener, and its buttons would then do nothing.
         */
        private var quitPaymentDialogFragmentListener: QuitPaymentDialogFragmentListener? =
            null

        /**
         * Create the dialog to display.
         */
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The dialog needs an activity context; a fragment without an activity throws instead
            // of returning a dialog.
            activity?.let {
                val builder = AlertDialog.Builder(it)
                builder.setMessage(R.string.payment_sdk_cancel_payment_selector)
                    .setPositiveButton(R.string.payment_sdk_yes) { _, _ ->
                        quitPaymentDialogFragmentListener?.onYesClickListener()
                    }
                    .setNegativeButton(R.string.payment_sdk_no) { dialog, _ ->
                        quitPaymentDialogFragmentListener?.onNoClickListener()
                        dialog.dismiss()
                    }
                return builder.create()
            }
            throw IllegalStateException("Activity cannot be null")
        }

        /**
         * Set the listener when creating the Dialog.
         */
        fun setListener(quitPaymentDialogFragmentListener: QuitPaymentDialogFragmentListener) {
            this.quitPaymentDialogFragmentListener = quitPaymentDialogFragmentListener
        }

        /**
         * Dismiss this dialog when config is redrawed.
         */
        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)
            // A non-null bundle means this instance was restored after recreation and has no
            // listener, so it closes itself.
            if (savedInstanceState != null) {
                dismiss()
            }
        }
    }
    // endregion

    // endregion

    // region Companion
    companion object {
        /**
         * Companion values are shared by every EngineHandler instance in the process.
         */
        var themeResId : Int = -1
        var binRangeFileChanged: Boolean = false

        const val BASE_URL = "api-payment/###API_VERSION###/Charge/Public/"

        const val PROCESS_PAYMENT_WITH_3DS_ENDPOINT = "ProcessPayment/2"
        const val PAYLOAD_INFOS_ENDPOINT = "GetPayloadInfos"
    }
    // endregion
}
