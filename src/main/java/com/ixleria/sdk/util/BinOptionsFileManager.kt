/*
 * Looks up installment count and delay for a card number in the bin options JSON array. It reads
 * the copy downloaded by FileDownloaderScheduler and falls back to the bundled asset of the same
 * name.
 */
package com.ixleria.sdk.util

import android.content.Context

import com.ixleria.sdk.scheduler.FileDownloaderScheduler

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader

import org.json.JSONArray

internal object BinOptionsFileManager {
  /**
   * The file is reread and reparsed on every lookup, so a freshly renamed download is used without
   * a restart.
   */
  private fun getBinOptionsFileContent(context: Context): String {
    return try {
      BufferedReader(InputStreamReader(context.openFileInput(FileDownloaderScheduler.BIN_OPTIONS_FILENAME)))
        .use { it.readText() }
    } catch (e: FileNotFoundException) {
      context.assets.open(FileDownloaderScheduler.BIN_OPTIONS_FILENAME).bufferedReader()
        .use { it.readText() }
    }
  }

  fun getCuotasForBin(
    context: Context,
    bin: String,
  ): Int {
    val binOptionsStr = getBinOptionsFileContent(context)
    val jsonArray = JSONArray(binOptionsStr)
    for (i in 0 until jsonArray.length()) {
      val jsonObject = jsonArray.getJSONObject(i)
      val binFile = jsonObject.optString("bin")
      // The first entry whose bin is a prefix wins. With entries 4567 then 45, the bin 456789
      // returns the cuotas of the 4567 entry.
      if (bin.startsWith(binFile)) {
        return jsonObject.optInt("cuotas")
      }
    }
    return 0
  }

  fun getDelayForBin(
    context: Context,
    bin: String,
  ): Int {
    val binOptionsStr = getBinOptionsFileContent(context)
    val jsonArray = JSONArray(binOptionsStr)
    for (i in 0 until jsonArray.length()) {
      val jsonObject = jsonArray.getJSONObject(i)
      val binFile = jsonObject.optString("bin")
      if (bin.startsWith(binFile)) {
        val delay = jsonObject.optInt("delay")
        // A zero or absent delay is reported as -1, the same value returned when no entry matches.
        return if (delay == 0) {
          -1
        } else {
          delay
        }
      }
    }
    return -1
  }
}
