/*
 * Drives the payment dialog for paying with a saved token. Construction shows the dialog and seeds
 * the data map with the token's PAN default and token id. When renderers are built, the token's
 * read-only fields are copied into data, the token card's brand is imposed, and the full form and
 * pay button are shown. The first editable field then gets focus after a short delay. Before the
 * payment leaves, filterPaymentData strips those read-only fields again, so they fill the form but
 * are not part of the returned payment.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.fragment.app.FragmentManager

import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.Payment
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.dna.Token
import com.ixleria.sdk.view.PaymentDialogFragment

/**
 * Payment form generator for a payment with a saved token.
 * The token's read-only fields are prefilled and not sent back with the payment data.
 */
internal open class PaymentFormTokenGenerator(internal val token: Token,
                                dna: DNA,
                                lyraHandler: LyraHandler,
                                vadConfig: VADConfig,
                                fragmentManager: FragmentManager,
                                engineHandlerListener: EngineHandlerListener) :
    PaymentFormGenerator(dna, lyraHandler, vadConfig, engineHandlerListener) {

    override fun getCurrentCard(): Card =
        token.card

    /**
     * first throws NoSuchElementException if the token card has no PAN field; the init block
     * relies on the same assumption.
     */
    override fun getPanField(): Field = token.card.fieldList.first { it.type == Field.Type.PAN }

    init {
        dialogFragment = PaymentDialogFragment()
        dialogFragment.dna = dna
        dialogFragment.paymentFormGeneratorListener = this
        dialogFragment.displayTestButton = false
        dialogFragment.show(fragmentManager, "PaymentDialogFragment")
        // The PAN is seeded from the field's default value rather than typed by the user.
        data.put("pan", token.card.fieldList.first { it.type == Field.Type.PAN }.defaultValue)
        data.put(PAYMENT_METHOD_TOKEN, token.tokenId)
    }

    internal override fun updateRenderers(forceBrand: Brand?) {
        token.card.fieldList.forEach { field ->
            if (field.readOnly){
                data.put(field.name, field.defaultValue)
            }
        }

        // The token card's brand is passed as the only candidate, so the brand is never taken from
        // typed input here.
        handleBrand(true, listOf(getCurrentCard().brand))
        handleLogos(false)
        super.updateRenderers(null)
        handleFullForm(isFull = true, requestFocus = false)

        handlePayButton()

        // Focus the first editable field once the renderers are laid out
        Handler(Looper.getMainLooper()).postDelayed({
            // If every renderer is read-only, firstOrNull yields null and no field receives focus.
            fieldRendererList.filter { !it.isReadOnly() }.firstOrNull()?.setFocus()
        }, 100)
    }

    /**
     * Nothing is saved or restored for a token form; both methods are intentionally empty
     * overrides.
     */
    override fun saveState(outState: Bundle) {
    }

    override fun restoreState(savedState: Bundle) {
    }

    /**
     * Mutates and returns the same Payment instance, removing the read-only field names that
     * updateRenderers wrote into data.
     */
    internal override fun filterPaymentData(paymentData: Payment): Payment {
        token.card.fieldList.forEach { field ->
            if (field.readOnly){
                paymentData.remove(field.name)
            }
        }
        return paymentData
    }

    companion object {
        const val PAYMENT_METHOD_TOKEN = "paymentMethodToken"
    }

}
