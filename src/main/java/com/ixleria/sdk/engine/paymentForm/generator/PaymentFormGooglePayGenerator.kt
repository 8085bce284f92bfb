/*
 * Runs a Google Pay payment through the form engine. It stores the PaymentData JSON in the shared
 * data map but shows no dialog until getPayload's server answer reaches payloadHandler.
 * payloadHandler either reports an error, or matches a DNA card to the returned brands and adds a
 * read-only pan field. When that card has other fields, a token is created and the dialog shows a
 * form for them. Otherwise the background is hidden and updateRenderers skips the form and
 * executes the payment.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.google.android.gms.wallet.PaymentData
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.GenericCallback
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.util.DNAUtil
import com.ixleria.sdk.view.PaymentDialogFragment
import org.json.JSONObject

// A masked PAN prefix: three hidden four-character groups, each followed by a space.
val DEFAULT_PAN_VALUE_PREFIX = "•••• •••• •••• "

internal open class PaymentFormGooglePayGenerator(
    internal val googlePayPaymentInfo: PaymentData,
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    private val fragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener
) : PaymentFormGenerator(dna, lyraHandler, vadConfig, engineHandlerListener) {

    /**
     * Set by payloadHandler only when the matched card has fields besides the pan; its presence
     * switches getPanField, getCurrentCard and updateRenderers away from their fallbacks.
     */
    private var token: Token? = null
    /**
     * The pan text put into data when a token exists; saveState persists it, and it stays null
     * otherwise.
     */
    private var cardDetails: String? = null

    companion object {
        const val PAYMENT_METHOD_TOKEN = "paymentMethodToken"
        const val PAYMENT_METHOD_VALUE = "paymentMethodValue"
    }

    init {
        this.dialogFragment = PaymentDialogFragment()
        dialogFragment.dna = dna
        dialogFragment.paymentFormGeneratorListener = this
        dialogFragment.displayTestButton = false
        data.put(PAYMENT_METHOD_TOKEN, "GooglePay")
        data.put(PAYMENT_METHOD_VALUE, JSONObject(googlePayPaymentInfo.toJson()))
    }

    /**
     * With a token, returns the token card's PAN-type field, and first() throws if that card has
     * none; before that, returns a generic pan field.
     */
    override fun getPanField(): Field {
        token?.let { googlePayToken ->
            return googlePayToken.card.fieldList.first { it.type == Field.Type.PAN }
        } ?: return Field(true, true, true, "pan")
    }

    override fun getCurrentCard(): Card {
        token?.let { googlePayToken ->
            return googlePayToken.card
        } ?: return super.getCurrentCard()
    }

    override fun saveState(outState: Bundle) {
        outState.putString("panDataFromGooglePay", cardDetails)
        super.saveState(outState)
    }

    override fun restoreState(savedState: Bundle) {
        // The saved pan goes back into data before the base class restores the rest.
        data.put("pan", savedState.getString("panDataFromGooglePay"))
        super.restoreState(savedState)
    }

    override fun updateRenderers(forceBrand: Brand?) {

        // No token means there are no extra fields to collect, so the form is hidden and the
        // payment starts at once.
        if (token == null) {
            hideFormLayoutScrollView()
            onExecutePayment()
        } else {
            token?.let { googlePayToken ->
                googlePayToken.card.fieldList.forEach { field ->
                    if (field.readOnly) {
                        // Read-only fields take their default values, which gives the pan field
                        // the card description set in payloadHandler.
                        data.put(field.name, field.defaultValue)
                    }
                }
                handleBrand(true, listOf(getCurrentCard().brand))
                handleLogos(false)
                super.updateRenderers(null)
                handleFullForm(true, false)
                handlePayButton()
                // Focus moves to the first editable field 100 ms later on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    fieldRendererList.firstOrNull { !it.isReadOnly() }?.setFocus()
                }, 100)
            }
        }
    }

    fun getPayload(agreementUUid: String) {
        vadClient.getGooglePayloadInfos(googlePayPaymentInfo, vadConfig,
            agreementUUid, object : GenericCallback {
                override fun onSuccess(serverResponse: String, httpStatus: Int, ecsPaymentId: String) {
                    // A response without an answer object triggers neither payloadHandler nor an
                    // error callback.
                    JSONObject(serverResponse).optJSONObject("answer")?.let { answer ->
                        payloadHandler(answer)
                    }
                }
                override fun onError(exception: LyraException, serverResponse: String?, httpStatus: Int?) {
                    handleOnError(exception, serverResponse)
                }
                override fun onFinally() {}
            })
    }

    fun payloadHandler(answer: JSONObject) {
        // optString returns an empty string for a missing key, so only a non-empty errorCode is
        // treated as a server error.
        if (answer.optString("errorCode") ?: "" != "") {
            val exception = LyraException(answer.getString("errorCode"),
                answer.optString("errorMessage"),
                answer.optString("detailedErrorCode"),
                answer.optString("detailedErrorMessage"))

            engineHandlerListener.onPaymentFinish()
            engineHandlerListener.onPaymentError(exception)
            return
        }
        val brandsJSONArray = answer.optJSONArray("brands")
        val brandsList = arrayListOf<String>()
        brandsJSONArray?.let { brands ->
            for (i in 0 until brands.length()) {
                brands.getString(i).let {
                    brandsList.add(it)
                }
            }
        }
        val paymentInfoJson = JSONObject(googlePayPaymentInfo.toJson())
        val card = DNAUtil.getDNAAssociatedCard(dna, brandsList, paymentInfoJson)
        // No brands, or no DNA card matching them, ends with CARD_PAYLOAD_INFO_ERROR before the
        // dialog is shown.
        if (brandsList.isEmpty() || card == null) {
            engineHandlerListener.onPaymentFinish()
            engineHandlerListener.onPaymentError(LyraMobException(LyraMobException.ErrorType.CARD_PAYLOAD_INFO_ERROR))
            return
        }
        card.let {
            // Drops any doRegister field so it never appears on the Google Pay form.
            if (it.getField("doRegister") != null) {
                it.fieldList.removeAll { field -> field.name == "doRegister" }
            }
            val panField = Field(false, false, true, "pan")
            paymentInfoJson.getJSONObject("paymentMethodData").opt("description")?.let { defaultValue ->
                panField.defaultValue = defaultValue as String
            }
            panField.readOnly = true
            it.addField(panField)
            // The pan was just added, so a size above 1 means the card has other fields; a card
            // with only the pan gets no token.
            if (it.fieldList.size > 1) {
                token = Token("GetGooglePayToken", it)
            } else {
                dialogFragment.hideBackground = true
            }

            if (token != null) {
                cardDetails = DEFAULT_PAN_VALUE_PREFIX +
                        paymentInfoJson.getJSONObject("paymentMethodData").getJSONObject("info").getString("cardDetails")
                data.put("pan", cardDetails)
            }
            dialogFragment.show(fragmentManager, "PaymentDialogFragment")
        }
    }
}
