/*
 * Connects the EMV parser's IProvider interface to an Android IsoDep link. The parser calls
 * transceive with each command, which is sent over the link set by setmTagCom, and the raw
 * response comes back unchanged. setmTagCom must be given a connected IsoDep before the first
 * transceive.
 */
package com.ixleria.sdk.manager.nfc

import android.nfc.tech.IsoDep

import com.github.devnied.emvnfccard.enums.SwEnum
import com.github.devnied.emvnfccard.exception.CommunicationException
import com.github.devnied.emvnfccard.parser.IProvider
import com.github.devnied.emvnfccard.utils.TlvUtil
import com.ixleria.sdk.util.SdkLogger

import fr.devnied.bitlib.BytesUtils

import java.io.IOException

class NfcProvider : IProvider {

    private var mTagCom: IsoDep? = null

    /**
     * This always returns an empty array.
     */
    override fun getAt(): ByteArray {
        return byteArrayOf()
    }

    @Throws(CommunicationException::class)
    override fun transceive(pCommand: ByteArray): ByteArray? {
        SdkLogger.debug(TAG ,"send: " + BytesUtils.bytesToString(pCommand))
        var response: ByteArray? = null
        try {
            // This throws NullPointerException if setmTagCom was never called. An IOException from
            // the card is rethrown as CommunicationException with the same message.
            response = mTagCom!!.transceive(pCommand)
        } catch (e: IOException) {
            throw CommunicationException(e.message)
        }
        SdkLogger.debug(TAG ,"resp: " + BytesUtils.bytesToString(response))
        // This block only logs. Failures while pretty-printing or decoding the status word are
        // ignored, so they never change the returned response.
        try {
            SdkLogger.debug(TAG ,"resp: " + TlvUtil.prettyPrintAPDUResponse(response))
            val sw = SwEnum.getSW(response)
            if (sw != null) {
                SdkLogger.debug(TAG ,"resp: ${sw.detail}")
            }
        } catch (_: Exception) {
        }
        return response
    }

    fun setmTagCom(mTagCom: IsoDep) {
        this.mTagCom = mTagCom
    }

    companion object {
        private val TAG = NfcProvider::class.java.name
    }
}
