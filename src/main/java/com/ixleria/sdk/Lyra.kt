/*
 * Acts as the entry point of the payment SDK. initialize validates the public key and API server
 * name, records the NFC, card-scanning and theme settings, schedules the BIN file downloads and
 * sets isInitialized, which both process variants require. Each process call creates an
 * EngineHandler and wraps the caller's result path in a handler that clears engineHandler when the
 * payment ends. New calls are ignored while an engine exists in a state other than NONE. The
 * callback variant reports through a LyraHandler, the suspend variant resumes a cancellable
 * coroutine, and cancelProcess stops the current engine from outside.
 */
package com.ixleria.sdk

import android.Manifest
import android.content.Context
import android.content.res.Resources
import androidx.fragment.app.FragmentManager
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.SUPPORTED_METHODS
import com.ixleria.sdk.manager.SUPPORTED_NETWORKS_BY_GOOGLE
import com.ixleria.sdk.model.ExtendedProcessOptions
import com.ixleria.sdk.model.InitOptions
import com.ixleria.sdk.model.ProcessOptions
import com.ixleria.sdk.model.enums.Domain
import com.ixleria.sdk.model.enums.EnvMode
import com.ixleria.sdk.model.enums.Platform
import com.ixleria.sdk.scheduler.FileDownloaderScheduler
import com.ixleria.sdk.util.EnvironmentValidator
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.util.SdkUtil
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object Lyra {
    /**
     * Switched to DEV only by initialize, for two fixed package names; getSDKVersion reads it to
     * decide whether to append the release-candidate suffix.
     */
    internal var sdkMode: EnvMode = EnvMode.PROD
    internal var isInitialized = false
    /**
     * Assigned only after EnvironmentValidator.validatePublicKey returns, so reading it before a
     * successful initialize throws an uninitialized-property exception.
     */
    internal lateinit var publicKey: String

    @Deprecated(
        "Will be removed in future version, use getSDKVersion() instead",
        ReplaceWith("getSDKVersion()")
    )
    /**
     * Computed once when the object is created, while sdkMode still holds its initial PROD value,
     * so it does not follow a later switch to DEV the way getSDKVersion does.
     */
    val sdkVersion = "4.0.0" + if (sdkMode == EnvMode.DEV) "_RC_null" else ""

    /**
     * Holds the engine of the payment in progress; every end path of both process variants and
     * cancelProcess sets it back to null.
     */
    internal var engineHandler: EngineHandler? = null

    /**
     * Both flags are copied into every ExtendedProcessOptions; each initialize sets them again
     * from its options.
     */
    private var nfcEnabled: Boolean = false
    private var scanEnabled: Boolean = false


    init {
        SdkLogger.debug("call Lyra() constructor")
    }

    /**
     * Evaluated on each call, so it reflects sdkMode after initialize: DEV yields "4.0.0_RC_null",
     * PROD yields "4.0.0".
     */
    fun getSDKVersion(): String = "4.0.0" + if (sdkMode == EnvMode.DEV) "_RC_null" else ""

    @JvmOverloads
    @Throws(LyraMobException::class)
    fun initialize(
        context: Context,
        publicKey: String,
        apiServerName: String,
        options: InitOptions = InitOptions()
    ) {
        // Checked first, so a blank name fails before any setting is changed.
        if (apiServerName.isBlank()) throw LyraMobException(LyraMobException.ErrorType.UNKNOWN_API_SERVER_NAME)

        // Matching either package name switches to DEV mode for the rest of the process; every
        // other app keeps PROD.
        if (context.packageName == "com.ixleria.sdk_android_payment_integration.dev" || context.packageName == "com.example.sdkclient") {
            sdkMode = EnvMode.DEV
        }

        // -1 means no custom theme
        options.theme.let {
            // A theme of -1 stays -1; any other id is checked against the app's resources and
            // replaced by the PaymentSdkTheme style when it is missing.
            EngineHandler.themeResId =
                if (it == -1)
                    -1
                else
                    checkAndGetTheme(context, it)
        }

        // NFC is enabled only when the option asks for it and the app holds the NFC permission,
        // while card scanning needs only the option.
        nfcEnabled = options.nfcEnabled && SdkUtil.hasPermission(context, Manifest.permission.NFC)

        scanEnabled = options.cardScanningEnabled

        SdkLogger.debug("call setPublicKey($publicKey)")
        // If validation throws, the key is not stored and isInitialized keeps its previous value,
        // though theme and feature flags set above have already changed.
        EnvironmentValidator.validatePublicKey(publicKey)

        this.publicKey = publicKey

        SdkLogger.debug("Current publicKey value is $publicKey")
        SdkLogger.debug("Call BinRangeScheduler")
        var currentApiServerName = apiServerName
        // Only one trailing slash is removed: "name/" becomes "name", while "name//" keeps one
        // slash.
        if (currentApiServerName.endsWith("/")) {
            SdkLogger.warning("apiServerName should not end with /, removing it")
            currentApiServerName = currentApiServerName.dropLast(1)
        }
        // The BIN range file is checked for every server, the BIN options file only when the
        // trimmed name maps to the WORLD platform. An unknown name throws here, before any
        // download thread starts.
        val platform = Domain.getPlatformUrlByAPIServerName(currentApiServerName)
        FileDownloaderScheduler(context).checkAndUpdateBinRangeFile(currentApiServerName)
        if (platform == Platform.WORLD)
            FileDownloaderScheduler(context).checkAndUpdateBinOptionsFile()

        // Set last, so an exception in any step above leaves isInitialized at its previous value.
        isInitialized = true

        SdkLogger.info("SDK is initialized")
    }

    fun getFormTokenVersion(): Int {
       return 4
    }

    /**
     * Asks the running engine to cancel and then drops it, so a later process call is not blocked;
     * with no engine it only assigns null.
     */
    fun cancelProcess() {
        engineHandler?.cancelPayment()
        engineHandler = null
    }

    /**
     * Processes the payment for the given form token and reports the result to [lyraHandler].
     *
     * @param fragmentManager The hosting FragmentManager for displaying the payment UI.
     * @param formToken The form token representing the payment request.
     * @param lyraHandler Receives the result of the payment operation.
     * @param options Payment processing configuration options,
     * including labels and payment method type.
     *
     * @throws LyraMobException if SDK is not initialized.
     */
    @Synchronized
    @Deprecated(
        "Use suspend process() instead for better integration with Kotlin coroutines",
        ReplaceWith("process(fragmentManager, formToken, options)")
    )
    fun process(
        fragmentManager: FragmentManager,
        formToken: String,
        lyraHandler: LyraHandler,
        options: ProcessOptions = ProcessOptions()
    ) {
        // Clears the engine so the next process call is not treated as a payment in progress.
        fun onProcessEnded() {
            engineHandler = null
        }

        // The caller's method runs before the engine is released, so code inside the caller's
        // onSuccess or onError still sees engineHandler set.
        val endingHandler = object : LyraHandler {
            override fun onSuccess(lyraResponse: LyraResponse) {
                lyraHandler.onSuccess(lyraResponse)
                onProcessEnded()
            }

            override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) {
                lyraHandler.onError(lyraException, lyraResponse)
                onProcessEnded()
            }
        }

        // A payment is already in progress
        if (engineHandler != null && engineHandler?.currentState != EngineHandler.CurrentState.NONE) return

        try {
            // Although this check is inside the try, the catch rethrows exactly this error, so the
            // caller receives it as an exception rather than through onError.
            if (!isInitialized) {
                throw LyraMobException(LyraMobException.ErrorType.INITIALIZATION_REQUIRED)
            }

            engineHandler = EngineHandler(fragmentManager, endingHandler)

            val extendedProcessOptions = ExtendedProcessOptions(
                customPayButtonLabel = options.customPayButtonLabel,
                customHeaderLabel = options.customHeaderLabel,
                customPopupLabel = options.customPopupLabel,
                paymentMethodType = options.paymentMethodType,
                nfcEnabled = nfcEnabled,
                cardScanningEnabled = scanEnabled
            )
            // Any exception thrown while starting the engine is routed to onError by the catch
            // below instead of escaping to the caller.
            engineHandler!!.process(formToken, extendedProcessOptions)
        } catch (e: Throwable) {
            when {
                e is LyraException -> {
                    if (e.errorCode == LyraMobException.ErrorType.INITIALIZATION_REQUIRED.errorCode) {
                        throw e
                    }
                    // Other SDK errors go to the handler; this one-argument call relies on a
                    // default for lyraResponse declared by LyraHandler.
                    endingHandler.onError(e)
                }

                else -> {
                    // Any non-SDK throwable is wrapped as UNEXPECTED_ERROR, keeping the original
                    // as its cause.
                    endingHandler.onError(
                        LyraMobException(
                            LyraMobException.ErrorType.UNEXPECTED_ERROR,
                            cause = e
                        )
                    )
                }
            }
            onProcessEnded()
        }
    }

    /**
     * Suspends until the engine reports, returning the LyraResponse on success or throwing the
     * reported LyraException; unlike the callback variant, the initialization error is delivered
     * by resuming with an exception.
     */
    @Throws(LyraException::class, LyraMobException::class)
    suspend fun process(
        fragmentManager: FragmentManager,
        formToken: String,
        options: ProcessOptions = ProcessOptions()
    ): LyraResponse = suspendCancellableCoroutine { cont ->
        if (!isInitialized) {
            cont.resumeWithException(
                LyraMobException(LyraMobException.ErrorType.INITIALIZATION_REQUIRED)
            )
            return@suspendCancellableCoroutine
        }

        // A payment is already in progress: this call is cancelled rather than left suspended
        if (engineHandler != null && engineHandler?.currentState != EngineHandler.CurrentState.NONE) {
            cont.cancel()
            return@suspendCancellableCoroutine
        }

        try {
            // Each callback clears the engine first and resumes only while the continuation is
            // active, so a result arriving after cancellation is dropped instead of resuming a
            // second time.
            val internalHandler = object : LyraHandler {
                override fun onSuccess(lyraResponse: LyraResponse) {
                    engineHandler = null
                    if (cont.isActive) {
                        cont.resume(lyraResponse)
                    }
                }

                override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) {
                    engineHandler = null
                    if (cont.isActive) {
                        cont.resumeWithException(lyraException)
                    }
                }
            }

            engineHandler = EngineHandler(fragmentManager, internalHandler)

            val extendedProcessOptions = ExtendedProcessOptions(
                customPayButtonLabel = options.customPayButtonLabel,
                customHeaderLabel = options.customHeaderLabel,
                customPopupLabel = options.customPopupLabel,
                paymentMethodType = options.paymentMethodType,
                nfcEnabled = nfcEnabled,
                cardScanningEnabled = scanEnabled
            )

            engineHandler!!.process(formToken, extendedProcessOptions)

            // Registered after the engine starts, so cancelling the calling coroutine cancels the
            // payment through cancelProcess, which also clears engineHandler.
            cont.invokeOnCancellation {
                cancelProcess()
            }
        } catch (e: Throwable) {
            // Clears the engine before resuming, so a failed start does not block later payments.
            engineHandler = null
            when (e) {
                is LyraException -> {
                    cont.resumeWithException(e)
                }

                else -> cont.resumeWithException(
                    LyraMobException(
                        LyraMobException.ErrorType.UNEXPECTED_ERROR,
                        cause = e
                    )
                )
            }
        }
    }

    /**
     * getResourceName serves only as an existence test: for an unknown id it throws
     * NotFoundException, and the id of the PaymentSdkTheme style in the app's own package is
     * returned instead, which getIdentifier gives as 0 when that style is absent too. A null id
     * yields -1.
     */
    private fun checkAndGetTheme(context: Context, themeResId: Int?): Int {
        return themeResId?.let {
            try {
                context.resources.getResourceName(it)
                it
            } catch (e: Resources.NotFoundException) {
                SdkLogger.warning("Provided theme is not found in resources")
                context.resources.getIdentifier(
                    "PaymentSdkTheme",
                    "style",
                    context.packageName
                )
            }
        } ?: -1
    }

    /**
     * Using only on GooglePay feature
     * Return allowed payment methods
     * @return a string formatted as a json array to be directly used in Google Pay button creation.
     */
    @Suppress("unused")
    fun getAllowedPaymentMethodsMock() =
        JSONArray().put(
            JSONObject()
                .put("type", "CARD")
                .put(
                    "parameters", JSONObject()
                        .put("allowedAuthMethods", JSONArray(SUPPORTED_METHODS))
                        .put("allowedCardNetworks", JSONArray(SUPPORTED_NETWORKS_BY_GOOGLE))
                        .put("billingAddressRequired", true)
                        .put("billingAddressParameters", JSONObject().put("format", "FULL"))
                        .put(
                            "tokenizationSpecification", JSONObject()
                                .put("type", "PAYMENT_GATEWAY")
                                .put(
                                    "parameters",
                                    JSONObject(mapOf("gateway" to "lyra", "gatewayMerchantId" to "gatewayMerchantId"))
                                )
                        )
                )
        ).toString()

}
