/*
 * Routes payment-form events from EventBus to the PaymentFormGenerator, which does the view work.
 * ThreadMode.MAIN makes each handler run on the Android main thread, so it may touch views
 * directly, and events arrive only while this object is registered on a bus. Most handlers act
 * only when the event comes from the PanRenderer, because the card number drives brand handling,
 * logos, whether the rest of the form shows and the pay button state. Other events are forwarded
 * unchanged.
 */
package com.ixleria.sdk.engine.paymentForm

import com.ixleria.sdk.engine.paymentForm.event.BrandSelectionEvent
import com.ixleria.sdk.engine.paymentForm.event.CardDetectedEvent
import com.ixleria.sdk.engine.paymentForm.event.DisplayScanEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldChangeEvent
import com.ixleria.sdk.engine.paymentForm.event.FieldFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.InstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.InvalidFieldEvent
import com.ixleria.sdk.engine.paymentForm.event.NextFocusEvent
import com.ixleria.sdk.engine.paymentForm.event.NfcLayoutClicked
import com.ixleria.sdk.engine.paymentForm.event.ProcessPaymentEvent
import com.ixleria.sdk.engine.paymentForm.event.WithInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.WithoutInstallmentSelectedEvent
import com.ixleria.sdk.engine.paymentForm.event.core.AbstractValidationFieldEvent
import com.ixleria.sdk.engine.paymentForm.generator.PaymentFormGenerator
import com.ixleria.sdk.engine.paymentForm.renderer.PanRenderer
import com.ixleria.sdk.model.Brand
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

internal class EventReceiver(
    private val paymentFormGenerator: PaymentFormGenerator
) {

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NextFocusEvent) {
        paymentFormGenerator.focusNextView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InstallmentSelectedEvent) {
        paymentFormGenerator.forceBrandToSend(event.brand)
    }

    // PAN RENDERER ------------------------------------------------------------------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: InvalidFieldEvent) {
        // An invalid card number turns brand handling off, while invalid events from other
        // renderers are left to the validation handler below.
        if (event.source is PanRenderer) {
            paymentFormGenerator.handleBrand(false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CardDetectedEvent) {
        // The DEFAULT brand means no card brand was recognised, so brand, logos and the rest of
        // the form are switched off, while any real brand shows logos. In both cases clearData
        // runs afterwards.
        if (event.brand == Brand("DEFAULT")) {
            paymentFormGenerator.handleBrand(false)
            paymentFormGenerator.handleLogos(false)
            // if invalid card must hide cvv / expiry / save cvc
            paymentFormGenerator.handleFullForm(false)
        } else {
            paymentFormGenerator.handleLogos(true)
        }
        // clear data
        paymentFormGenerator.clearData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AbstractValidationFieldEvent) {
        // The pay button is re-evaluated on every validation event, whichever field sent it.
        paymentFormGenerator.handlePayButton()

        // case null pan for full form
        if (event.source is PanRenderer && event is InvalidFieldEvent) {
            paymentFormGenerator.handleFullForm(false)

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FieldChangeEvent) {
        // On a PAN change the renderers are updated first, then brand, full form and pay button
        // are refreshed in that order.
        if (event.source is PanRenderer) {
            paymentFormGenerator.updateRenderers()
            // if valid pan number
            paymentFormGenerator.handleBrand(true)
            paymentFormGenerator.handleFullForm(true)
            paymentFormGenerator.handlePayButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BrandSelectionEvent) {
        if (event.source is PanRenderer) {
            paymentFormGenerator.updateRenderers()
            // Same refresh as a PAN change, but brand handling is not turned on again and
            // handleFullForm gets false as its second argument.
            paymentFormGenerator.handleFullForm(true, false)
            paymentFormGenerator.handlePayButton()
            // we need that the focus is remove after the select of brand
            // to only anable keyboard for the next input (date / row)
            // so we came back at the root view that don't have focus
            paymentFormGenerator.dialogFragment.rootPaymentLayout.requestFocus()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FieldFocusEvent) {
        // detect unfocus field to handle the pay button state
        if (event.source is PanRenderer && !event.source.view.hasFocus()) {
            paymentFormGenerator.handleBrand(true)
            paymentFormGenerator.handleFullForm(true)
            paymentFormGenerator.handlePayButton()

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ProcessPaymentEvent) {
        // The remaining handlers forward each event to a single generator call without checking
        // its source.
        paymentFormGenerator.onProcessPaymentStatusChanged(event.processPaymentStatus)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: NfcLayoutClicked) {
        paymentFormGenerator.onNfcLayoutClicked()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: DisplayScanEvent) {
        paymentFormGenerator.onOpenScanCard()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithoutInstallmentSelectedEvent){
        paymentFormGenerator.onWithoutInstallmentSelectedEvent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WithInstallmentSelectedEvent){
        paymentFormGenerator.onWithInstallmentSelectedEvent()
    }

}
