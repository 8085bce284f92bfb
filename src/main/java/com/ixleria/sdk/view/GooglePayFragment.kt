/*
 * Shows a Google Pay button, or with direct pay opens the payment sheet at once, and reports the
 * outcome to a GooglePayListener. newInstance stores the payment data, listener and direct-pay
 * flag in companion fields. onCreateView reads those fields to set up a GooglePayManager and a
 * PaymentsClient. A tap, or a direct launch, builds a payment request from the amount, country and
 * currency, runs loadPaymentData and hands the finished task to an activity-result launcher. The
 * launcher callback maps the status code either to a selected-payment callback carrying the
 * agreement id or to an error callback.
 */
package com.ixleria.sdk.view

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.button.ButtonOptions
import com.google.android.gms.wallet.button.PayButton
import com.google.android.gms.wallet.contract.ApiTaskResult
import com.google.android.gms.wallet.contract.TaskResultContracts
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.R
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.GooglePayManager
import com.ixleria.sdk.manager.createPaymentsClient
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.util.SdkLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Google Pay fragment that displays google pay button
 */
internal class GooglePayFragment : Fragment() {

    /*internal data*/
    private var isClickable = true
    /**
     * Built fresh in every onCreateView; it supplies the JSON for the readiness check, the
     * button's allowed payment methods and the payment request.
     */
    private var googlePayManager: GooglePayManager? = null
    private lateinit var fragmentContext: Context
    private var paymentsClient: PaymentsClient? = null
    /**
     * Its callback receives every payment sheet result and reopens the click gate held in
     * isClickable.
     */
    private lateinit var paymentDataLauncher: ActivityResultLauncher<Task<PaymentData>>

    /*external data*/
    private lateinit var googlePayBtn: PayButton

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Restored by the system after the process was killed, the fragment has no payment left
        // to show, so it removes itself.
        if (!isSet) {
            parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
            return null
        }

        // A non-null bundle means the system restored this fragment, so the listener is handed the
        // new instance.
        if (savedInstanceState != null) {
            listener.onGooglePayFragmentRecreated(this)
        }

        googlePayManager = GooglePayManager()
        googlePayManager?.setMerchantInfo(dna.shopName)
        // Both gateway values are read with !!, so the DNA must carry a googlePayForm before this
        // fragment creates its view; otherwise a NullPointerException is thrown here.
        googlePayManager?.setGatewayTokenizationSpecification(
            dna.googlePayForm!!.gateway,
            dna.googlePayForm!!.gatewayMerchantId
        )
        googlePayManager?.setAllowedCardNetworks(dna.brandPriorityAsListOfString)

        fragmentContext = requireContext()
        paymentsClient = createPaymentsClient(fragmentContext, dna.mode)

        // Registering during view creation happens before the fragment is started, as the Activity
        // Result API requires; registering after that point throws.
        paymentDataLauncher =
            registerForActivityResult(TaskResultContracts.GetPaymentDataResult()) {
                googlePayHandler(it)
                // Clicks are re-enabled only once a result arrives, so a second tap cannot start
                // another request while the sheet is open.
                isClickable = true
            }


        // directPay is a nullable Boolean, so only an explicit true takes this branch; both false
        // and null show the button.
        if (directPay == true) {

            // On recreation the sheet is not launched again, so a restored fragment does not open
            // a second payment sheet.
            if (savedInstanceState == null)
                onGooglePayRequested(null)

            // Returning null leaves the fragment with no view, so only the payment sheet appears.
            return null

        } else {
            // Inflate layout
            googlePayBtn =
                LayoutInflater.from(fragmentContext).inflate(R.layout.payment_sdk_googlepay_btn, null) as PayButton

            // The readiness check is asynchronous, so the button only turns visible later, from
            // setGooglePayAvailable.
            possiblyShowGooglePayButton()
            return addGooglePayButton()
        }

    }

    private fun addGooglePayButton(): View {
        try {
            // The allowed payment methods come from the same manager that builds the payment
            // request, so the button matches the networks set in onCreateView.
            googlePayBtn.initialize(
                ButtonOptions.newBuilder()
                    .setButtonType(8)
                    .setCornerRadius(10)
                    .setButtonTheme(1)
                    .setAllowedPaymentMethods(googlePayManager?.allowedPaymentMethods.toString())
                    .build()
            )

            // Add a click listener to run a payment request when clicked
            googlePayBtn.setOnClickListener {
                onGooglePayRequested(it)
            }
        } catch (e: Throwable) {
            // A failed initialisation is logged, not rethrown, and the uninitialised button is
            // still returned as the view.
            val exception = LyraMobException(LyraMobException.ErrorType.GOOGLE_PAY_BUTTON_INIT_ERROR,e)
            SdkLogger.error(Lyra::class.java.toString(),exception.errorMessage,exception)
        }

        return googlePayBtn
    }

    private fun onGooglePayRequested(view: View?) {
        // The flag works as a gate: the first call clears it and starts the task, and later calls
        // do nothing until the launcher callback sets it back to true.
        if (isClickable) {
            isClickable = false
            // When loadPaymentData completes, the finished task goes to the launcher, which shows
            // the sheet if needed and passes the result to googlePayHandler.
            getLoadPaymentDataTask()!!.addOnCompleteListener(paymentDataLauncher::launch)
        }
    }

    private fun getLoadPaymentDataTask(): Task<PaymentData>? {
        // Shipping address collection is off when either the form or its flag is null.
        val shippingAddressRequired = dna.googlePayForm?.walletShippingAddress ?: false
        val paymentDataRequestJson = googlePayManager?.getPaymentDataRequest(
            dna.amount,
            dna.country,
            dna.currency,
            shippingAddressRequired
        )
        val request = PaymentDataRequest.fromJson(paymentDataRequestJson.toString())
        return paymentsClient?.loadPaymentData(request)
    }


    // Handles the status of the Google Pay payment sheet result
    private fun googlePayHandler(result: ApiTaskResult<PaymentData>) {
        // SUCCESS passes the payment data on, 1 reports a refusal and INTERNAL_ERROR an unexpected
        // error. CANCELED, the payer closing the sheet, cancels the payment when no selector is
        // behind the sheet. Any other code shows no toast and calls no listener method.
        when (result.status.statusCode) {
            CommonStatusCodes.SUCCESS -> {
                val paymentData = result.result!!
                // agreementUuid is read with !!, so a DNA without a googlePayForm throws here.
                processPaymentByGooglePay(paymentData, dna.googlePayForm!!.agreementUuid)
            }
            1 -> {
                Toast.makeText(activity, "Payment error", Toast.LENGTH_SHORT).show()
                listener.onPaymentError(LyraMobException(LyraMobException.ErrorType.PAYMENT_REFUSED))
            }
            CommonStatusCodes.INTERNAL_ERROR -> {
                Toast.makeText(activity, "Payment internal error", Toast.LENGTH_SHORT).show()
                listener.onPaymentError(LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR))
            }
            CommonStatusCodes.CANCELED -> if (directPay == true) listener.onPaymentError(LyraMobException(LyraMobException.ErrorType.PAYMENT_CANCELLED))
        }
    }

    /**
     * Determine the viewer's ability to pay with a payment method supported by your app and display a
     * Google Pay payment button.
     *
     */
    private fun possiblyShowGooglePayButton() {
        // A null manager or a null parsed request ends the check with no message, and the button's
        // visibility stays unchanged.
        val isReadyToPayJson = googlePayManager?.isReadyToPayRequest() ?: return
        val request = IsReadyToPayRequest.fromJson(isReadyToPayJson.toString()) ?: return
        val task = paymentsClient?.isReadyToPay(request)
        task?.addOnCompleteListener { completedTask ->
            try {
                // getResult throws ApiException when the task failed; a null result is skipped by
                // let, so setGooglePayAvailable is not called.
                completedTask.getResult(ApiException::class.java)?.let(::setGooglePayAvailable)
            } catch (exception: ApiException) {
                Log.w("isReadyToPay failed", exception)
            }
        }
    }

    /**
     * If isReadyToPay returned `true`, show the button. Otherwise,
     * display a message.
     */
    private fun setGooglePayAvailable(available: Boolean) {

        // Only a true result changes visibility; a false result leaves the button as inflated and
        // shows a long toast.
        if (available) {
            googlePayBtn.visibility = View.VISIBLE
        } else {
            Toast.makeText(
                fragmentContext,
                R.string.googlepay_status_unavailable,
                Toast.LENGTH_LONG
            ).show()
        }
    }

    @SuppressLint("LongLogTag")
    private fun processPaymentByGooglePay(paymentData: PaymentData, agreementUUid: String) {
        val paymentInformation = JSONObject(paymentData.toJson())
        // If any key on the path paymentMethodData, then tokenizationData, then token is missing,
        // a JSONException is thrown, logged below, and the listener is never called.
        try {
            val paymentMethodData = paymentInformation.getJSONObject("paymentMethodData")
            val tokenizationData = paymentMethodData.getJSONObject("tokenizationData")
            // Ensures the token is present without writing its value to the log
            tokenizationData.getString("token")
            Log.d("Google Pay token", "Token received")

            listener.onGooglePaySelected(paymentData, agreementUUid)

        } catch (e: JSONException) {
            Log.e("processPaymentByGooglePay", "Error: $e")
        }
    }

    companion object {
        internal const val TAG = "GooglePayFragment"
        /**
         * These fields live in the companion, so every instance shares them and each newInstance
         * call overwrites them; reading dna or listener before any newInstance call throws
         * UninitializedPropertyAccessException, and isSet tells whether that call was made.
         */
        private lateinit var dna: DNA
        private var directPay: Boolean? = false
        private lateinit var listener: GooglePayListener
        private val isSet get() = ::listener.isInitialized

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param dna : data class containing payment info
         * @param googlePayListener: listener to propagate event to GooglePayFragmentListener
         * @param directPay : whether the payment sheet is launched without displaying the button
         */
        internal fun newInstance(
            dna: DNA,
            googlePayListener: GooglePayListener,
            directPay: Boolean? = false
        ): GooglePayFragment {

            val fragment = GooglePayFragment()

            Companion.dna = dna
            Companion.listener = googlePayListener
            Companion.directPay = directPay

            return fragment
        }
    }
}
