/*
 * Detects card brands from a PAN by streaming a BIN-range JSON file with a Gson JsonReader. The
 * file's "values" object maps card-type numbers to pipe-separated brand names and is loaded into
 * memory at construction. Its "ranges" object is a tree keyed by single PAN digits whose nodes may
 * hold a "t" card type; it is re-read and walked digit by digit on every detect call. The brands
 * found are then narrowed to those in dnaBrandList.
 */
package com.ixleria.sdk.engine.paymentForm.detector

import android.content.Context
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.util.SdkLogger
import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader

class BinRangeFileBrandDetector(val context: Context, private val dnaBrandList: List<Brand>) : BrandDetector {

    private var values: MutableMap<String, String> = mutableMapOf()

    init {
        // A new instance starts with empty values, so construction always loads them and then
        // clears the shared binRangeFileChanged flag. As in detect, a parse or I/O error on the
        // internal-storage copy falls back to the bundled asset.
        if (values.isEmpty() || EngineHandler.binRangeFileChanged) {
            try {
                JsonReader(getBinRangeFileReader(context)).use { initValues(getReaderByFieldname(reader = it, fieldName = "values")) }
            } catch (ex: Exception) {
                values.clear()
                JsonReader(getBinRangeFileReader(context, true)).use { initValues(getReaderByFieldname(reader = it, fieldName = "values")) }
            }
            EngineHandler.binRangeFileChanged = false
        }
    }

    /**
     * Enters the top-level object and skips whole fields until the named one's key has been
     * consumed, so the next token read is that field's value. If the name is absent, the reader is
     * left at the object's end and the caller's next beginObject throws.
     */
    fun getReaderByFieldname(reader: JsonReader, fieldName: String): JsonReader {
        var tempToken: JsonToken
        var tempFieldname: String? = null

        reader.beginObject()

        while (reader.hasNext()) {
            tempToken = reader.peek()

            if (tempToken == JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
            }

            if (tempToken == JsonToken.NAME) {
                tempFieldname = reader.nextName()
            }

            if (fieldName == tempFieldname) {
                return reader
            }

            reader.skipValue()
        }

        return reader
    }


    override fun detect(panNumber: String, forceLocal: Boolean): List<Brand> {
        val cardType: Int = try{
            JsonReader(getBinRangeFileReader(context, forceLocal)).use {
                findCardTypeValue(
                    panNumber = removeSpaces(panNumber),
                    reader = getReaderByFieldname(reader = it, fieldName = "ranges"),
                    index = 0)
            }
        } catch (ex: Exception){
            // A parse or I/O error on the internal-storage copy triggers one retry against the
            // bundled asset. If that retry fails as well, the type becomes -1 and DEFAULT is used.
            if (!forceLocal) {
                //forcing detection with local BIN Range file
                return detect(panNumber, true)
            }
            -1
        }

        val associatedBrands = try {
            // A type of 0 or below means no match. A type missing from values makes !! throw, and
            // the catch logs it and also falls back to DEFAULT.
            if (cardType > 0) {
                values[cardType.toString()]!!
            } else {
                "DEFAULT"
            }
        } catch (ex: Exception){
            SdkLogger.warning(BinRangeFileBrandDetector::class.java.toString(), "Found card type in BIN range file is not valid: " +
                    "$cardType. ${mapOf("values" to values.toString())}"
            )
            "DEFAULT"
        }

        val brandList = arrayListOf<Brand>()

        // Listed names are kept only if dnaBrandList contains them, so "A|B" with only B supported
        // gives [B]. The result is never empty, because with neither supported the first name is
        // returned: [A].
        associatedBrands.split("|").forEach { brandName ->
            val brand = Brand(brandName)

            if (dnaBrandList.contains(brand)) {
                brandList.add(brand)
            }
        }

        return brandList.ifEmpty { listOf(Brand(associatedBrands.split("|").first())) }
    }


    /**
     * Descends one nesting level per PAN digit. A "t" key returns its type at once, and a key
     * equal to panNumber[index] holding an object recurses with index + 1. For example,
     * {"4":{"9":{"t":3}}} with PAN "4970" passes through "4" and "9" and returns 3. An empty PAN
     * or a level with no match returns -1, and the reader is closed wherever the search ends.
     */
    private fun findCardTypeValue(panNumber: String, reader: JsonReader, index: Int): Int {

        var tempToken: JsonToken
        var tempFieldname = ""

        if (panNumber.isEmpty() || index > panNumber.length) {
            reader.close()
            return -1
        }

        reader.beginObject()

        while (reader.hasNext()) {
            tempToken = reader.peek()

            if (tempToken == JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
            }

            if (tempToken == JsonToken.NAME) {
                tempFieldname = reader.nextName()
            }

            if ("t" == tempFieldname) {
                val cardType = reader.nextInt()
                reader.close()
                return cardType
            }

            if (
                index < panNumber.length
                && panNumber[index].toString() == tempFieldname
                && reader.peek() == JsonToken.BEGIN_OBJECT
            ) {
                return findCardTypeValue(
                    panNumber, reader, index + 1
                )
            }

            reader.skipValue()
        }

        reader.close()
        return -1
    }

    private fun initValues(reader: JsonReader) {
        var tempToken: JsonToken

        reader.beginObject()

        while (reader.hasNext()) {
            tempToken = reader.peek()

            if (tempToken == JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
            }

            var tempFieldname = ""
            if (tempToken == JsonToken.NAME) {
                tempFieldname = reader.nextName()
            }

            val value = reader.nextString()

            values[tempFieldname] = value
        }

        reader.close()
    }

    /**
     * With forceLocal the copy bundled in assets is read. Otherwise the internal-storage file is
     * read, falling back to the asset when that file does not exist.
     */
    private fun getBinRangeFileReader(context: Context, forceLocal: Boolean = false) : BufferedReader {
        return try {
            if (forceLocal) {
                BufferedReader(InputStreamReader(context.assets.open("BINRangeFile.json")))
            } else {
                BufferedReader(InputStreamReader(context.openFileInput("BINRangeFile.json")))
            }
        } catch (e: FileNotFoundException) {
            context.assets.open("BINRangeFile.json").bufferedReader()
        }
    }
}
