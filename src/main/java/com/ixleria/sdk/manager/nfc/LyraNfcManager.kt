/*
 * Reads a contactless card over NFC while a payment dialog is shown, then fills the dialog with
 * the card number and expiry date. onResume turns on reader mode on the dialog's host activity.
 * Each tag the adapter discovers starts an NfcAsyncTask, which opens an IsoDep link, hands it to
 * the shared NfcProvider and lets the EMV template parser read the card in the background. Back on
 * the main thread, the task turns the expiry into a Date, passes it to fillCardData and vibrates
 * the phone. onPause must turn reader mode off again. Both calls need the fragment to be attached,
 * since activity calls requireActivity.
 */
package com.ixleria.sdk.manager.nfc

import android.app.Activity
import android.content.Context
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.AsyncTask
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

import androidx.fragment.app.FragmentActivity

import com.github.devnied.emvnfccard.model.EmvCard
import com.github.devnied.emvnfccard.parser.EmvTemplate
import com.ixleria.sdk.util.SdkLogger
import com.ixleria.sdk.view.PaymentDialogFragment

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class LyraNfcManager (
    private var paymentFragment:PaymentDialogFragment
){

    /**
     * One provider is shared by every read. Each task replaces its IsoDep before parsing, so the
     * provider holds the link of the latest tag.
     */
    private val nfcProvider: NfcProvider = NfcProvider()


    fun onResume() {
        // This returns early when the adapter is missing or turned off.
        if (NfcAdapter.getDefaultAdapter(activity) == null) {
            SdkLogger.info("NFC not supported by device")
            return
        } else if (!isNfcEnabled()) {
            SdkLogger.info("NFC not enabled in the device")
            return
        }
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)

        nfcAdapter?.let {
            // The callback starts a new task for each discovered tag. The flags listen for NFC-A,
            // B, F, V and barcode tags, and they mute the platform's tap sound.
            it.enableReaderMode(activity, { tag ->
                NfcAsyncTask(activity, tag, nfcProvider,paymentFragment).execute()
            }, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_NFC_B or NfcAdapter.FLAG_READER_NFC_F
                    or NfcAdapter.FLAG_READER_NFC_V or NfcAdapter.FLAG_READER_NFC_BARCODE
                    or NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS, null)
        }
    }

    /**
     * This checks against the fragment's context. A null context ends in the catch below and gives
     * false rather than throwing.
     */
    internal fun isNfcEnabled(): Boolean {
        return isNfcEnabled(paymentFragment.context)
    }

    fun onPause() {
        // Any failure, such as requireActivity throwing on a detached fragment, is swallowed, so
        // pausing never crashes.
        try {
            val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
            nfcAdapter?.let {
                it.disableReaderMode(activity)
            }
        } catch (ignored: Throwable) {
        }

    }

    /**
     * The activity is looked up on each use, not cached. It throws IllegalStateException when the
     * fragment has no activity.
     */
    private val activity: FragmentActivity
        get() {
            return paymentFragment.requireActivity()
        }

    companion object {
        private fun isNfcEnabled(pContext: Context?): Boolean {
            var ret: Boolean
            try {
                val nfcAdapter = NfcAdapter.getDefaultAdapter(pContext)
                // On a device without NFC the adapter is null. Reading isEnabled then throws, and
                // the catch turns that into false.
                ret = nfcAdapter.isEnabled
            } catch (e: Exception) {
                ret = false
            }

            return ret
        }

        private val TAG = LyraNfcManager::class.java.name
    }

    /**
     * Each task runs one card read. onPreExecute gets the IsoDep on the main thread,
     * doInBackground connects and parses, and onPostExecute applies the result on the main thread.
     * The card field carries the result between these steps.
     */
    private class NfcAsyncTask(
        private val activity: Activity,
        private val mTag: Tag,
        private val mProvider: NfcProvider,
        private val paymentFragment:PaymentDialogFragment?
    ) : AsyncTask<Void, Void, Unit>() {

        private var tagcomm: IsoDep? = null
        private var card: EmvCard? = null

        override fun onPreExecute() {
            super.onPreExecute()
            SdkLogger.debug(TAG, "Getting NFC Tag")
            // IsoDep.get returns null for tags without ISO-DEP support, and doInBackground then
            // stops early.
            tagcomm = IsoDep.get(mTag)
        }

        override fun doInBackground(vararg params: Void) {
            SdkLogger.debug(TAG, "Communicating with NFC")
            if (tagcomm == null) {
                SdkLogger.error(TAG, "Could not retrieve NFC Tag")
                return
            }
            try {
                // The link must be connected before the provider gets it, because every parser
                // command goes through transceive on it.
                this.tagcomm!!.connect()

                mProvider.setmTagCom(this.tagcomm!!)
                // Reading the NFC tag with the library
                val parser = EmvTemplate.Builder().setProvider(mProvider).build()
                // An IOException leaves card null, so onPostExecute fills nothing.
                card = parser.readEmvCard()
            } catch (e: IOException) {
                SdkLogger.error(TAG, "Exception retrieving NFC data", e)
            } finally {
                // The link is closed whether parsing succeeded or not. Failures to close are
                // ignored.
                try {
                    this.tagcomm!!.close()
                } catch (_: IOException) {
                }
            }
        }

        override fun onPostExecute(pResult: Unit?) {

            // Only a card with a non-empty number fills the form.
            if (card != null && !card!!.cardNumber.isNullOrEmpty()) {
                try {
                    val number = card!!.cardNumber ?: ""
                    val cal = Calendar.getInstance()
                    // A null expiry date makes this throw. The outer catch logs it, so nothing is
                    // filled and there is no vibration.
                    cal.time = this.card!!.expireDate
                    var year = cal.get(Calendar.YEAR).toString()
                    // Calendar months start at 0. For March, MONTH is 2, so this gives 3, padded
                    // to 03.
                    val month = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
                    var dateObj : Date?
                    try {
                        val sdf = SimpleDateFormat("MM/yy")
                        // With yy, SimpleDateFormat reads a year of more than two digits
                        // literally, so 03/2027 parses as 1 March 2027. A parse failure passes a
                        // null date.
                        dateObj = sdf.parse("${month}/${year}")
                    } catch (e: Exception) {
                        dateObj = null
                    }

                    // The fragment is nullable here, so a missing fragment skips the fill but the
                    // phone still vibrates.
                    paymentFragment?.fillCardData(number,dateObj, null)
                    // Making phone vibrate
                    val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                    // From API 26, vibration goes through VibrationEffect, and older versions use
                    // the millisecond overload. Both vibrate for 500 ms.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
                    } else {
                        v.vibrate(500)
                    }
                } catch (e: Exception) {
                    SdkLogger.error(TAG, "Error parsing NFC data", e)
                }
            }
        }
    }


}
