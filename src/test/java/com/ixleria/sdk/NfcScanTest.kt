/*
 * Drives the card form through its two autofill paths, an NFC read of a simulated contactless card
 * and a card-recognition result, then pays and checks the card details in the platform's answer.
 * Each test opens the form through Lyra.initialize with its options, then Payer.process, and plays
 * the device through Robolectric shadows for NFC, permissions and activity results. The
 * CardIsoDepShadow config routes every IsoDep command to the ContactlessCard behind the discovered
 * tag. resetFlags runs after each test, so no test sees the flags another one set.
 */
package com.ixleria.sdk

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.view.View
import android.widget.TextView
import com.google.android.gms.wallet.PaymentCardRecognitionResult
import com.ixleria.sdk.model.InitOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import org.robolectric.shadows.ShadowToast
import stubs.nfc.CardIsoDepShadow
import stubs.nfc.ContactlessCard

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CardIsoDepShadow::class])
class NfcScanTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own activity, stub platform and
     * handler.
     */
    private val payer = Payer()

    /** Lyra's NFC and scan flags are process-wide and only ever set: put them back for the other tests. */
    @After
    fun resetFlags() {
        // setBoolean(null, …) works only because these fields are static; a renamed field makes
        // getDeclaredField throw, failing the test at teardown.
        for (flag in listOf("nfcEnabled", "scanEnabled")) Lyra::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(null, false)
    }

    private fun openCardForm(options: InitOptions) {
        // This initialize carries the test's options and comes after the option-less one made in
        // Payer's constructor.
        Lyra.initialize(payer.activity, Payer.PUBLIC_KEY, "TEST", options)
        payer.process(payer.formToken())
        // The form counts as open once the dialog fragment has a view, not when it is merely
        // added.
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
    }

    private fun string(id: Int) = payer.activity.getString(id)

    private fun paidCard(): JSONObject {
        payer.type("securityCode", "123")
        payer.pay()
        assertNull(payer.error)
        // kr-answer holds JSON as a string inside the response JSON, hence the second parse.
        val answer = JSONObject(JSONObject(payer.response.toString()).getString("kr-answer"))
        // Reads the card details of the first transaction only.
        return answer.getJSONArray("transactions").getJSONObject(0).getJSONObject("transactionDetails").getJSONObject("cardDetails")
    }

    @Test
    fun nfcReadFillsTheFormThenPays() {
        val app = payer.activity.application
        // The permission is both declared in the package info and granted, and the NFC feature and
        // hardware are set, before the default adapter is fetched.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.NFC)
        shadowOf(app).grantPermissions(Manifest.permission.NFC)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        ShadowNfcAdapter.setNfcHardwareExists(true)
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(app))
        adapter.setEnabled(true)
        openCardForm(InitOptions(nfcEnabled = true))
        // Opening the form with nfcEnabled and an enabled adapter has put the adapter into reader
        // mode.
        assertTrue(adapter.isInReaderMode)

        val row = payer.view<View>(R.id.payment_sdk_nfc_linearlayout)
        val overlay = payer.view<View>(R.id.nfcLayout)
        val text = payer.view<TextView>(R.id.nfclayouttext)
        assertTrue(row.isShown)
        // With the adapter off, tapping the NFC row shows the overlay asking the payer to activate
        // NFC.
        adapter.setEnabled(false)
        row.performClick()
        payer.idle()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(string(R.string.payment_sdk_contactless_scanner_please_activate), text.text.toString())
        // After the overlay is tapped and NFC is turned back on, the same row shows the scanning
        // prompt instead.
        overlay.performClick()
        adapter.setEnabled(true)
        row.performClick()
        payer.idle()
        assertEquals(string(R.string.payment_sdk_contactless_scanner), text.text.toString())

        // A PAN starting with 5 makes ContactlessCard answer as a Mastercard application; tag()
        // registers the card so the shadowed IsoDep can reach it.
        adapter.dispatchTagDiscovered(ContactlessCard("5555555555554444", 11, 2031).tag())
        // Only digits are compared, because the field shows the PAN with separators.
        payer.waitFor("the card's number") { payer.field("pan").text.filter(Char::isDigit).toString() == "5555555555554444" }
        assertEquals(View.GONE, overlay.visibility)
        val card = paidCard()
        // The answer masks the PAN, keeping the first six and last four digits.
        assertEquals("555555XXXXXX4444", card.getString("pan"))
        assertEquals(11, card.getInt("expiryMonth"))
        assertEquals(2031, card.getInt("expiryYear"))
        // Reader mode has been left by the end of the read and payment.
        assertFalse(adapter.isInReaderMode)
    }

    @Test
    fun cardScanFillsTheFormThenPays() {
        openCardForm(InitOptions(cardScanningEnabled = true))
        val row = payer.view<View>(R.id.payment_sdk_scan_linearlayout)
        payer.waitFor("the scan row") { row.isShown }
        // A result with a number but no expiry fills the PAN and shows the expiry-failed toast.
        scan(row, PaymentCardRecognitionResult.toIntent("4970 1000 0000 0014"))
        assertEquals(string(R.string.payment_sdk_scan_card_expiration_failed), ShadowToast.getTextOfLatestToast())
        assertEquals("4970100000000014", payer.field("pan").text.filter(Char::isDigit).toString())

        // Focusing the PAN field again brings the scan row back for a second scan.
        payer.field("pan").requestFocus()
        payer.idle()
        assertTrue(row.isShown)
        scan(row, PaymentCardRecognitionResult.toIntent("4111 1111 1111 1111", 12, 2030))
        val card = paidCard()
        assertEquals("411111XXXXXX1111", card.getString("pan"))
        assertEquals(12, card.getInt("expiryMonth"))
        assertEquals(2030, card.getInt("expiryYear"))
    }

    /** Taps the scan row, then plays the recognition screen returning [result]. */
    private fun scan(row: View, result: Intent) {
        row.performClick()
        payer.idle()
        // The request code of the last intent-sender launch routes RESULT_OK and the intent to the
        // launcher that started it.
        val request = shadowOf(payer.activity).lastIntentSenderRequest
        payer.activity.activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, result)
        payer.idle()
    }
}
