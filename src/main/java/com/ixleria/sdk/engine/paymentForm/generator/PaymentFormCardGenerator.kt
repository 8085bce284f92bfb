/*
 * Drives the card payment form. As soon as it is built, it shows the payment dialog with the test
 * button enabled. It can then fill the form either from a test card or from a PAN with an optional
 * expiry and holder name. Both fill paths switch off PAN auto-validation, clear the shared data
 * map, the PAN text and field focus, and collapse brand and full-form display. They then write new
 * values into data, refresh the renderers, re-show brand, logos and the full form, and schedule
 * the pay-button update before turning validation back on.
 */
package com.ixleria.sdk.engine.paymentForm.generator

import android.os.Handler
import androidx.fragment.app.FragmentManager
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.client.core.VADConfig
import com.ixleria.sdk.engine.EngineHandlerListener
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.BrandEnum
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.model.testCard.TestCard
import com.ixleria.sdk.util.GraphicUtil
import com.ixleria.sdk.view.PaymentDialogFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

internal open class PaymentFormCardGenerator(
    dna: DNA,
    lyraHandler: LyraHandler,
    vadConfig: VADConfig,
    fragmentManager: FragmentManager,
    engineHandlerListener: EngineHandlerListener
) : PaymentFormGenerator(dna, lyraHandler, vadConfig, engineHandlerListener), PaymentFormCardGeneratorListener {

    init {
        dialogFragment = PaymentDialogFragment()
        dialogFragment.dna = dna
        dialogFragment.paymentFormGeneratorListener = this
        dialogFragment.displayTestButton = true
        dialogFragment.show(fragmentManager, "PaymentDialogFragment")
    }

    override fun autoFillBasicCardData(panNumber: String, expirationDate: Date?, cardHolderName: String?) {
        GraphicUtil.closeSoftKeyboard(dialogFragment.paymentFormLayout)
        // Auto-validation stays off while the PAN text is set programmatically below and is turned
        // back on only at the end of the method.
        panRenderer.autoValidationActivated = false
        clearData()
        setTextOnPanRenderer("")
        updateRenderers()
        fieldRendererList.forEach { fieldRenderer ->

            if (fieldRenderer.hasFocus()) {
                fieldRenderer.clearFocus()
            }
        }
        handleBrand(false)
        handleFullForm(false, false)

        data.put("pan", panNumber)
        setTextOnPanRenderer(data.getString("pan"))

        if (expirationDate != null) {
            // Expiry is stored as a two-digit month, a slash and a four-digit year; a null date
            // leaves expiryDate empty after clearData.
            data.put("expiryDate", SimpleDateFormat("MM/yyyy").format(expirationDate))
        }
        if (cardHolderName != null) {
            data.put("cardHolderName", cardHolderName)
        }

        updateRenderers()
        handleBrand(true)
        handleLogos(false)
        handleFullForm(true, false)

        // Runs handlePayButton 100 ms later on the calling thread's Looper; the no-argument
        // Handler constructor requires that thread to have one.
        Handler().postDelayed({
            handlePayButton()
        }, 100)

        panRenderer.autoValidationActivated = true
    }

    override fun autoFillPaymentForm(testCard: TestCard) {
        panRenderer.autoValidationActivated = false
        clearData()
        setTextOnPanRenderer("")
        updateRenderers()
        fieldRendererList.forEach { fieldRenderer ->
            if (fieldRenderer.hasFocus()) {
                fieldRenderer.clearFocus()
            }
        }
        handleBrand(false)
        handleFullForm(false, false)
        data.put("pan", testCard.pan)
        setTextOnPanRenderer(data.getString("pan"))
        // Without a brandPriority, the test card's own brand order is kept; otherwise
        // panLayoutRenderer reorders the brands by that priority.
        val sortedBrandList = if (dna.brandPriority.isNullOrEmpty()) {
            testCard.brands.toList()
        } else {
            panLayoutRenderer.getSortedBrandList(dna.brandPriority!!, testCard.brands)
        }
        // Keeps only the brands that have a matching card in dna.cardList, in sorted order; for
        // brands [A, B] where only B has a card, the result is [B].
        val filteredBrandList = ArrayList<Brand>()
        sortedBrandList.forEach { brand ->
            dna.cardList.find {
                it.brand.brandName == brand.brandName
            }?.let {
                filteredBrandList.add(brand)
            }
        }

        // The first filtered brand decides which card's field list is filled, and only the fields
        // that card declares receive values. If none of the test card's brands has a DNA card,
        // filteredBrandList.first() throws NoSuchElementException.
        dna.cardList.first {
            it.brand.brandName == filteredBrandList.first().brandName
        }.fieldList.forEach { field ->
            when (field.name) {
                "cardHolderName" -> {
                    data.put("cardHolderName", "John Doe")
                }

                "cardHolderMail" -> {
                    data.put("cardHolderMail", "fake@example.com")
                }

                "identityDocumentType" -> {
                    data.put("identityDocumentType", "CC")
                }

                "identityDocumentNumber" -> {
                    data.put("identityDocumentNumber", "12345678")
                }

                "installmentNumber" -> {
                    data.put("installmentNumber", "1")
                }

                "expiryDate" -> {
                    // Uses the test card's expiry when given. Otherwise Calendar.MONTH is
                    // zero-based, so adding 1 gives 1–12, '%02d' pads 5 to '05', and the year is
                    // the current one plus one.
                    if (testCard.expiryDate.isNotEmpty()) {
                        data.put("expiryDate", testCard.expiryDate)
                    } else {
                        val year = Calendar.getInstance().get(Calendar.YEAR)
                        val yearPlusOne = year + 1
                        val month = Calendar.getInstance().get(Calendar.MONTH) + 1
                        val formattedMonth = String.format("%02d", month)
                        data.put("expiryDate", "$formattedMonth/$yearPlusOne")
                    }
                }

                "securityCode" -> {
                    // A test card's own code wins; otherwise a card listing AMEX among its brands
                    // gets four digits and every other card gets three.
                    if (testCard.securityCode.isNotEmpty()) {
                        data.put("securityCode", testCard.securityCode)
                    } else {
                        if (testCard.brands.contains(Brand.getBrand(BrandEnum.AMEX))) {
                            data.put("securityCode", "1234")
                        } else {
                            data.put("securityCode", "123")
                        }
                    }
                }
            }
        }
        // Forces the renderers onto the first filtered brand, the same one whose fields were
        // filled above.
        updateRenderers(filteredBrandList.first())
        handleBrand(true, filteredBrandList)
        handleLogos(false)
        handleFullForm(true, false)
        Handler().postDelayed({
            handlePayButton()
        }, 100)

        panRenderer.autoValidationActivated = true
    }

    override fun getPanField(): Field = Field(false, false, true, "pan")
}
