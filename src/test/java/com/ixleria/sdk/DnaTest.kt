/*
 * Checks DNAGenerator, which turns a form token into the DNA model. The tests cover decoding a
 * valid token, rejecting malformed tokens with specific error codes, and extracting a token from a
 * create-payment answer. The token helper builds the layout these checks read: "99", 25 filler
 * characters, the Base64 DNA body, a two-character crc8 over all of that, and two trailing
 * characters. Each malformed case breaks exactly one part of that layout.
 */
package com.ixleria.sdk

import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.manager.dna.DNAGenerator
import com.ixleria.sdk.model.enums.AppId
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.StubPlatform
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class DnaTest {
    private val dna = StubPlatform.MINIMAL_CARD_DNA

    /** A token around [body] (the DNA part as given), signed with the stand-in's crc8. */
    private fun token(body: String): String {
        // The header before the body is 27 characters long, and the checksum is computed over the
        // header plus the body.
        val head = "99" + "x".repeat(25) + body
        val crc8 = Class.forName("stubs.platform.FormToken").getDeclaredMethod("crc8", String::class.java)
            .apply { isAccessible = true }.invoke(null, head) as String
        return head + crc8 + "zz"
    }

    private fun b64(json: String) = Base64.getEncoder().encodeToString(json.toByteArray())

    @Test
    fun formTokenDecodesIntoDna() {
        val decoded = DNAGenerator.generate(StubPlatform.formToken(dna))
        assertEquals(1000L, decoded.amount)
        assertEquals("EUR", decoded.currency)
        assertEquals("TEST", decoded.mode)
        assertEquals("Shop", decoded.shopName)
        assertEquals("debitCreditCards", decoded.categoryList.single().name)
        // With the "card" value replaced by null, the category still resolves to AppId.CARD.
        assertEquals(AppId.CARD, DNAGenerator.generate(StubPlatform.formToken(dna.replace("\"card\"", "null"))).categoryList.single().appId)
        assertEquals(listOf("VISA", "MASTERCARD"), decoded.categoryList.single().cardList)
        assertEquals(listOf("DEFAULT", "VISA", "MASTERCARD"), decoded.cardList.map { it.brand.brandName })
        // Index 2 is MASTERCARD, after DEFAULT and VISA in the card list.
        assertEquals(listOf("pan", "expiryDate", "securityCode"), decoded.cardList[2].fieldList.map { it.name })
        // URL-safe alphabet ('-', '_') without padding is accepted too
        val body = Base64.getUrlEncoder().withoutPadding().encodeToString(dna.replace("\"Shop\"", "\"Shop ~~~???\"").toByteArray())
        assertTrue(body.contains('-') && body.contains('_'))
        assertEquals("Shop ~~~???", DNAGenerator.generate(token(body)).shopName)
    }

    @Test
    fun malformedFormTokensAreRejected() {
        val good = StubPlatform.formToken(dna)
        // The crc is the two characters just before the final two.
        val crc = good.substring(good.length - 4, good.length - 2)
        // Swaps in a different two-digit checksum, so the token keeps its shape but fails the
        // checksum check.
        val badCrc = good.substring(0, good.length - 4) + (if (crc == "00") "01" else "00") + "zz"
        // The first case is 31 characters long, too short to hold the header, the checksum and the
        // tail.
        val cases = listOf(
            Triple("too short", "99" + "x".repeat(29), "MOB_003/MOB_DETAIL_002"),
            Triple("bad checksum", badCrc, "MOB_003/MOB_DETAIL_001"),
            Triple("bad Base64", token("@@@@%%%%"), "MOB_003/MOB_DETAIL_003"),
            Triple("not JSON", token(b64("not json")), "MOB_003/"),
            Triple("missing shopName", token(b64(dna.replace("\"shopName\"", "\"shop\""))), "MOB_003/MOB_DETAIL_004"),
            Triple("unknown validator", token(b64(dna.replace("\"NUMERIC\"", "\"DIGITS\""))), "MOB_003/MOB_DETAIL_004"),
            Triple("version 3", token(b64(dna.replace("\"version\":4", "\"version\":3"))), "MOB_004/MOB_DETAIL_006"),
        )
        for ((kind, formToken, expected) in cases) {
            try {
                DNAGenerator.generate(formToken)
                fail("$kind: accepted")
            } catch (e: LyraMobException) {
                // Compares errorCode and detailErrorCode joined with "/". The case name is the
                // assertion message, so a failing row names itself.
                assertEquals(kind, expected, e.errorCode + "/" + e.detailErrorCode)
            }
        }
        // In the not-JSON case, the JSONException is kept as the cause of the thrown exception.
        assertTrue(runCatching { DNAGenerator.generate(token(b64("not json"))) }.exceptionOrNull()!!.cause is JSONException)
    }

    @Test
    fun formTokenIsExtractedFromCreatePaymentAnswer() {
        assertEquals("TOKEN", DNAGenerator.extractFormToken("""{"answer":{"formToken":"TOKEN"}}"""))
        // A bare string that is not a JSON answer is returned as it is.
        assertEquals("TOKEN", DNAGenerator.extractFormToken("TOKEN"))
        try {
            DNAGenerator.extractFormToken("""{"answer":{"errorCode":"INT_905","errorMessage":"bad","detailedErrorCode":"X"}}""")
            fail("error answer accepted")
        } catch (e: LyraException) {
            // An error answer becomes a LyraException carrying the answer's errorCode,
            // errorMessage and detailedErrorCode.
            assertEquals("INT_905/bad/X", "${e.errorCode}/${e.errorMessage}/${e.detailErrorCode}")
        }
    }
}
