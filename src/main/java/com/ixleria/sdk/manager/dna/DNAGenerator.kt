/*
 * Validates and decodes a server form token into the SDK's DNA model, and derives
 * category-specific views of that model. generate runs the whole chain: extractDNA first rejects
 * short tokens, then checks the CRC8 check characters. It then slices out the Base64 body, decodes
 * it to UTF-8 text and confirms the text is a JSON object; DNAParser builds the model from that
 * JSON. Every failure in that chain surfaces as a LyraMobException of type INVALID_FORMTOKEN with
 * a detail code. The remaining helpers accept a full server response in place of a bare token,
 * read the platform ID prefix, and filter a DNA by an active Category.
 */
package com.ixleria.sdk.manager.dna

import android.util.Base64
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.exception.LyraMobException.DetailErrorType
import com.ixleria.sdk.exception.LyraMobException.ErrorType
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.model.dna.Card
import com.ixleria.sdk.model.dna.Category
import com.ixleria.sdk.model.dna.DNA
import com.ixleria.sdk.model.dna.Field
import com.ixleria.sdk.util.SdkLogger
import org.json.JSONException
import org.json.JSONObject

/**
 * Class used to transform the DNA in JSON to a DNA object of the SDK
 */
class DNAGenerator {

    companion object {
        /**
         * Generate the DNA model of the SDK
         *
         * @param formToken defined the formToken send by the server
         *
         * @return the DNA object contains the [DNA] of the SDK
         *
         */
        internal fun generate(formToken: String): DNA {
            // Extraction must finish before parsing, so malformed tokens fail with a token error
            // and never reach DNAParser.
            val jsonDna = extractDNA(formToken)
            return generateDNAFromJsonDNA(jsonDna)
        }

        /**
         * Use the JSON representing the DNA to generate the model object
         *
         * @param dnaInJsonFormat defined the DNA in Json format used to generate the model object
         *
         * @return the DNA object contains the [DNA] of the SDK
         */
        private fun generateDNAFromJsonDNA(dnaInJsonFormat: String): DNA {
            return DNAParser.convertToDNAObject(dnaInJsonFormat)
        }

        /**
         * Extract the DNA in JSON format used to create the model object
         *
         * @param formToken defined the formToken send by the server
         *
         * @return the DNA in JSON format
         *
         * @throws LyraMobException, if the formToken is malformed or invalid
         */
        @Throws(LyraMobException::class)
        internal fun extractDNA(formToken: String): String {
            // The minimum of 32 guarantees every later slice is in range. The checksum input and
            // target need at least 4 characters, and the Base64 body starts at index 27 and ends 4
            // before the end, so a 32-character token yields a 1-character body.
            if (formToken.length < 32) {
                throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.FORMTOKEN_MALFORMED)
            }
            // The checksum runs on the raw token before any decoding, so a corrupted token is
            // reported as CHECKSUM_INVALID rather than as a Base64 or JSON error.
            checkChecksum(formToken)
            val dnaBase64 = extractDNABase64(formToken)
            val dnaString = decodeDNA(dnaBase64)
            return getDNAJsonString(dnaString)
        }

        /**
         * Extract the formToken of a server response.
         * The response could contains a formToken or the response could be the formToken
         *
         * @param serverResponse the server response.
         *
         * @throws LyraException if the answer of the server response contains no formToken
         * @return the server response if it is a formToken or the extract form token
         */
        @Throws(LyraMobException::class)
        internal fun extractFormToken(serverResponse: String): String {
            return try {
                // Any parse failure here, or a missing "answer" object, is caught by the Throwable
                // branch, and the input is then treated as a token itself.
                val json = JSONObject(serverResponse)
                val answer = json.getJSONObject("answer")
                val formToken = answer.optString("formToken")
                // A blank token means the response carries an error instead. If "errorCode" is
                // also absent, getString throws a JSONException, which the Throwable branch turns
                // into returning the response unchanged.
                if (formToken.isBlank()) {
                    throw LyraException(
                        answer.getString("errorCode"),
                        answer.optString("errorMessage"),
                        answer.optString("detailedErrorCode"),
                        answer.optString("detailedErrorMessage")
                    )
                } else {
                    SdkLogger.warning("CreatePaymentResponse send in sdk process method.")
                    formToken
                }
            } catch (lyraException: LyraException) {
                // Rethrown explicitly because the following Throwable catch would otherwise
                // swallow the server error and return the response as a token.
                throw lyraException
            } catch (error: Throwable) {
                serverResponse
            }
        }

        /**
         * Verify the checksum of the formToken
         *
         * @param formToken defined the formToken send by the server
         *
         * @throws LyraMobException, bad checksum
         */
        @Throws(LyraMobException::class)
        private fun checkChecksum(formToken: String) {
            try {
                // For a 40-character token, characters 0 to 35 are checksummed, characters 36 and
                // 37 are the expected hex value, and the last two characters take no part in the
                // check.
                val checksumInput = formToken.substring(0, formToken.length - 4)
                val crcHexaTarget = formToken.substring(formToken.length - 4, formToken.length - 2)
                val crcTest = crc8(checksumInput)
                // The comparison is case-sensitive and crc8 produces lowercase hex through
                // Integer.toHexString, so the token's check characters must be lowercase to match.
                if (crcTest != crcHexaTarget) {
                    throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.CHECKSUM_INVALID)
                }
            } catch (e: LyraMobException) {
                throw e
            } catch (e: RuntimeException) {
                // Any runtime failure while slicing or computing the CRC is reported as
                // CHECKSUM_INVALID, with the original exception kept as the cause.
                throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.CHECKSUM_INVALID, e)
            }
        }

        /**
         * Extract the DNA in Base64 from the formToken
         *
         * @param formToken defined the formToken send by the server
         *
         * @return the DNA in base 64 format
         *
         * @throws LyraMobException, if the DNA is blank
         */
        @Throws(LyraMobException::class)
        private fun extractDNABase64(formToken: String): String {
            // The body runs from index 27 up to the same four trailing characters that
            // checkChecksum reserves, so the prefix and suffix are never passed to the decoder.
            val dnaBase64 = formToken.substring(27, formToken.length - 4)
            if (dnaBase64.isBlank()) {
                throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.FORMTOKEN_MALFORMED)
            }
            return dnaBase64
        }

        /**
         * Return the brands available for the category
         *
         * @param dna the object DNA of the SDK
         * @param category defined the active category
         *
         * @return a new DNA object containing the brands available and field of the category
         */
        internal fun transformDNAByCategory(dna: DNA, category: Category): DNA {
            // All changes below are applied to the result of copyDna, not to the dna argument
            // itself.
            val transformedDNA = dna.copyDna()

            // Populate all the card available for active category
            val brandsForCategory = arrayListOf<Brand>()
            // Each entry of the category's cardList is wrapped in a Brand, in list order, to form
            // the set of brands offered for that category.
            category.cardList.forEach { brandsForCategory.add(Brand(it)) }
            transformedDNA.brandsForActiveCategory = brandsForCategory

            // When the category defines no fields, the cards keep their existing field definitions
            // untouched.
            if (category.fieldList.isNotEmpty()) {
                // Every card receives every category field in list order, so when two fields
                // overlap, the later updateField call is applied last.
                transformedDNA.cardList.forEach { card: Card ->
                    category.fieldList.forEach { field: Field ->
                        card.updateField(field)
                    }
                }
            }
            return transformedDNA
        }

        /**
         * Decode the DNA in Base 64
         *
         * @param dnaBase64 defined the DNA in base 64 for decoded
         *
         * @return the DNA decoded
         *
         * @throws LyraMobException, if the DNA is not valid Base 64 or is empty
         */
        @Throws(LyraMobException::class)
        fun decodeDNA(dnaBase64: String): String {
            return try {
                // The URL-safe alphabet is mapped back to the standard one ('-' to '+', '_' to
                // '/') before decoding with the default flags. Input that is not valid Base64
                // raises IllegalArgumentException, which is converted below.
                val dnaBytesArray = Base64.decode(dnaBase64.replace("-", "+").replace("_", "/"), Base64.DEFAULT)
                // An empty decoded result counts as a Base64 error too, so an all-padding body
                // cannot yield an empty DNA.
                if (dnaBytesArray == null || dnaBytesArray.isEmpty()) throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.DNA_BASE64)
                String(dnaBytesArray, charset = Charsets.UTF_8)
            } catch (illegalArgumentException: IllegalArgumentException) {
                throw LyraMobException(ErrorType.INVALID_FORMTOKEN, DetailErrorType.DNA_BASE64, illegalArgumentException)
            }
        }

        /**
         * Only check the JSON format of the DNA and will always return the DNA
         *
         * @param dnaString defined the decoded DNA
         *
         * @return the JSON DNA
         *
         * @throws LyraMobException, if the DNA incorrect
         */
        @Throws(LyraMobException::class)
        fun getDNAJsonString(dnaString: String): String {
            return try {
                // The text is parsed and re-serialized by org.json. The returned string is
                // org.json's output, and input that is not a single JSON object fails here.
                JSONObject(dnaString).toString()
            } catch (jsonException: JSONException) {
                throw LyraMobException(ErrorType.INVALID_FORMTOKEN, jsonException)
            }
        }

        /**
         * Calculate the CRC8 on input
         *
         * @param input The input string for calculate the checkdigit
         *
         * @return the CRC8 in a string on Hexadecimal value
         *
         */
        private fun crc8(input: String): String {
            val table = intArrayOf(
                0x00, 0x3E, 0x7C, 0x42, 0xF8, 0xC6, 0x84, 0xBA,
                0x95, 0xAB, 0xE9, 0xD7, 0x6D, 0x53, 0x11, 0x2F,
                0x4F, 0x71, 0x33, 0x0D, 0xB7, 0x89, 0xCB, 0xF5,
                0xDA, 0xE4, 0xA6, 0x98, 0x22, 0x1C, 0x5E, 0x60,
                0x9E, 0xA0, 0xE2, 0xDC, 0x66, 0x58, 0x1A, 0x24,
                0x0B, 0x35, 0x77, 0x49, 0xF3, 0xCD, 0x8F, 0xB1,
                0xD1, 0xEF, 0xAD, 0x93, 0x29, 0x17, 0x55, 0x6B,
                0x44, 0x7A, 0x38, 0x06, 0xBC, 0x82, 0xC0, 0xFE,
                0x59, 0x67, 0x25, 0x1B, 0xA1, 0x9F, 0xDD, 0xE3,
                0xCC, 0xF2, 0xB0, 0x8E, 0x34, 0x0A, 0x48, 0x76,
                0x16, 0x28, 0x6A, 0x54, 0xEE, 0xD0, 0x92, 0xAC,
                0x83, 0xBD, 0xFF, 0xC1, 0x7B, 0x45, 0x07, 0x39,
                0xC7, 0xF9, 0xBB, 0x85, 0x3F, 0x01, 0x43, 0x7D,
                0x52, 0x6C, 0x2E, 0x10, 0xAA, 0x94, 0xD6, 0xE8,
                0x88, 0xB6, 0xF4, 0xCA, 0x70, 0x4E, 0x0C, 0x32,
                0x1D, 0x23, 0x61, 0x5F, 0xE5, 0xDB, 0x99, 0xA7,
                0xB2, 0x8C, 0xCE, 0xF0, 0x4A, 0x74, 0x36, 0x08,
                0x27, 0x19, 0x5B, 0x65, 0xDF, 0xE1, 0xA3, 0x9D,
                0xFD, 0xC3, 0x81, 0xBF, 0x05, 0x3B, 0x79, 0x47,
                0x68, 0x56, 0x14, 0x2A, 0x90, 0xAE, 0xEC, 0xD2,
                0x2C, 0x12, 0x50, 0x6E, 0xD4, 0xEA, 0xA8, 0x96,
                0xB9, 0x87, 0xC5, 0xFB, 0x41, 0x7F, 0x3D, 0x03,
                0x63, 0x5D, 0x1F, 0x21, 0x9B, 0xA5, 0xE7, 0xD9,
                0xF6, 0xC8, 0x8A, 0xB4, 0x0E, 0x30, 0x72, 0x4C,
                0xEB, 0xD5, 0x97, 0xA9, 0x13, 0x2D, 0x6F, 0x51,
                0x7E, 0x40, 0x02, 0x3C, 0x86, 0xB8, 0xFA, 0xC4,
                0xA4, 0x9A, 0xD8, 0xE6, 0x5C, 0x62, 0x20, 0x1E,
                0x31, 0x0F, 0x4D, 0x73, 0xC9, 0xF7, 0xB5, 0x8B,
                0x75, 0x4B, 0x09, 0x37, 0x8D, 0xB3, 0xF1, 0xCF,
                0xE0, 0xDE, 0x9C, 0xA2, 0x18, 0x26, 0x64, 0x5A,
                0x3A, 0x04, 0x46, 0x78, 0xC2, 0xFC, 0xBE, 0x80,
                0xAF, 0x91, 0xD3, 0xED, 0x57, 0x69, 0x2B, 0x15
            )

            // An empty input skips the loop, leaves this empty, and the padding below turns it
            // into "00".
            var crcHexa = ""
            if (input.isNotEmpty()) {
                val bytes = input.toByteArray(Charsets.UTF_8)
                // The register starts at 0xFF and is XORed with 0xFF after the loop. Each byte
                // replaces the register with the table entry indexed by register XOR byte.
                var crc = 0xFF
                for (b in bytes) {
                    crc = table[crc xor b.toInt()]
                }
                crc = crc xor 0xFF
                crcHexa = Integer.toHexString(crc)
            }
            // Left-pad the hexadecimal value to two characters
            if (crcHexa.length < 2) {
                val temp = "00$crcHexa"
                // Padding takes the last two characters of "00" plus the value. For example, "a"
                // gives "00a", and substring(1, 3) yields "0a".
                crcHexa = temp.substring(crcHexa.length, temp.length)
            }
            return crcHexa
        }

        /**
         * Extract platformID from form token
         *
         * @param formToken The input string for extract the platformID
         *
         * @return the platformID extracted from the form token, or null if the form token is too short
         *
         */
        internal fun extractPlatformID(formToken: String): String? {
            // The platform ID is the token's first two characters. Tokens shorter than two
            // characters give null instead of throwing.
            return if (formToken.length >= 2) formToken.substring(0, 2) else null
        }
    }
}
