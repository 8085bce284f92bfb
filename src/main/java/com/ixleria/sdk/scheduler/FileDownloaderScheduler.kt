/*
 * Keeps two JSON data files in the app's private files directory up to date by downloading them on
 * background threads. Each check method looks at whether the file exists and how old it is, then
 * decides whether to start a download. downloadFile streams the response into a temporary file,
 * checks that it is JSON, and only then renames it to the real name. The running thread for each
 * file is held in companion fields shared by every instance, so a new check interrupts the
 * previous download of the same file before replacing it.
 */
package com.ixleria.sdk.scheduler

import android.content.Context

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.ixleria.sdk.engine.EngineHandler
import com.ixleria.sdk.model.enums.Domain
import com.ixleria.sdk.model.enums.Platform
import com.ixleria.sdk.util.SdkLogger

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.Date

import kotlin.concurrent.thread
import kotlin.text.Charsets

internal class FileDownloaderScheduler(
  private val context: Context,
) {
  /**
   * Returns at once for the server name TEST. Otherwise an existing file is re-downloaded only
   * when it is older than DAYS_TO_RETRY days, and a missing file is downloaded unconditionally.
   * Both paths run on a new thread, so the caller never waits on the network.
   */
  fun checkAndUpdateBinRangeFile(apiServerName: String) {
    SdkLogger.debug("checkAndUpdateBinRangeFile()")
    if ("TEST" == apiServerName) return
    SdkLogger.debug("verify if BinRangeFile exists")
    if (fileAlreadyExist(BIN_RANGE_FILENAME, context)) {
      SdkLogger.debug("BinRangeFile already exist...")
      // Interrupting first means an older download still in its read loop abandons its temp file
      // at its next chunk check.
      interruptThread(threadForBinRangeFile)
      threadForBinRangeFile = thread {
        val binRangeUrl = getBinrangefileUpdateUrl(apiServerName)
        if (shouldUpdateFile(context, binRangeUrl, BIN_RANGE_FILENAME)) {
          SdkLogger.debug("Updating BinRangeFile...")
          downloadFile(binRangeUrl, BIN_RANGE_FILENAME)
        }
      }
    } else {
      interruptThread(threadForBinRangeFile)
      threadForBinRangeFile =
        thread {
          downloadFile(getBinrangefileUpdateUrl(apiServerName), BIN_RANGE_FILENAME)
        }
    }
  }

  fun checkAndUpdateBinOptionsFile() {
    SdkLogger.debug("checkAndUpdateBinOptionsFile()")

    SdkLogger.debug("verify if BinOptionsFile exists")
    if (fileAlreadyExist(BIN_OPTIONS_FILENAME, context)) {
      SdkLogger.debug("BinOptionsFile already exists...")
      interruptThread(threadForBinOptionsFile)
      threadForBinOptionsFile = thread {
        val binOptionsUrl = getBinOptionsUpdateUrl()
        if (shouldUpdateFile(context, binOptionsUrl, BIN_OPTIONS_FILENAME)) {
          SdkLogger.debug("Updating BinOptionsFile...")
          downloadFile(binOptionsUrl, BIN_OPTIONS_FILENAME)
        }
      }
    } else {
      interruptThread(threadForBinOptionsFile)
      threadForBinOptionsFile = thread {
        downloadFile(getBinOptionsUpdateUrl(), BIN_OPTIONS_FILENAME)
      }
    }
  }

  /**
   * Called only from the worker threads started by the check methods. Any exception is caught
   * after the temp file is deleted, so a failed download never reaches the final filename.
   */
  private fun downloadFile(
    downloadUrl: String,
    filename: String,
  ) {
    SdkLogger.debug("File has changed from $downloadUrl")
    EngineHandler.binRangeFileChanged = true

    // Create temporary file for download
    val tempFile = File(context.filesDir, "$filename.tmp")

    try {
      SdkLogger.debug("Downloading $downloadUrl")
      val buffer = ByteArray(CHUNK_SIZE)
      val url = URL(downloadUrl)
      val inputStream = url.openStream()
      var bytesRead = 0
      var iterationCount = 0

      // Download and write to temp file. The bytes are copied as they come, so a character split
      // between two chunks stays whole, and both streams are closed however the loop ends.
      inputStream.use { FileOutputStream(tempFile).use { writer ->
        while (inputStream.read(buffer).also { bytesRead = it } != -1) {
          iterationCount++
          if (Thread.currentThread().isInterrupted) {
            SdkLogger.debug("Download cancelled of $downloadUrl after $iterationCount iterations")
            tempFile.delete()
            return
          }
          writer.write(buffer, 0, bytesRead)
        }
      } }

      SdkLogger.debug("Download loop completed for $downloadUrl: $iterationCount iterations")

      // Validate downloaded file before saving
      SdkLogger.debug("Writing Downloaded File from $downloadUrl")

      // The final name receives new content only after it has parsed as a complete JSON object or
      // array.
      if (isFileFormatValidStreaming(tempFile)) {
        val finalFile = File(context.filesDir, filename)
        tempFile.renameTo(finalFile)
        SdkLogger.debug("File Saved on file $filename from $downloadUrl")
      } else {
        tempFile.delete()
        SdkLogger.error(
          FileDownloaderScheduler::class.java.toString(),
          "File format is wrong. ${mapOf("filename" to filename)}",
        )
      }
    } catch (e: Exception) {
      tempFile.delete()
      SdkLogger.warning("File not saved from $downloadUrl")
    }
  }

  /**
   * A thread already flagged as interrupted is left alone. A null slot means no download has been
   * started yet in this process.
   */
  private fun interruptThread(threadToInterrupt: Thread?) {
    if (threadToInterrupt != null && !threadToInterrupt.isInterrupted) {
      SdkLogger.debug("Cancelling previous download thread...")
      threadToInterrupt.interrupt()
      SdkLogger.debug("Thread cancelled")
    }
  }

  /**
   * The exhaustive when picks the platform base URL, and String.format puts it in place of %s in
   * UPDATE_URL, giving the base followed by /brandchoice/typeCarte-tree.json.
   */
  private fun getBinrangefileUpdateUrl(apiServerName: String): String {
    val platform = Domain.getPlatformUrlByAPIServerName(apiServerName)
    return when (platform) {
      Platform.WORLD -> String.format(UPDATE_URL, WORLD_PLATFORM)
      Platform.FR -> String.format(UPDATE_URL, FR_PLATFORM)
    }
  }

  private fun getBinOptionsUpdateUrl(): String = BIN_OPTIONS_URL + BIN_OPTIONS_FILENAME

  /**
   * Validates file format using streaming (memory-efficient for large files).
   * Uses JsonReader to check if file starts with valid JSON.
   */
  private fun isFileFormatValidStreaming(file: File): Boolean {
    // Strict mode plus skipValue forces the whole top-level object or array to be read, so a
    // truncated or malformed body throws and yields false. An empty file, or one starting with a
    // scalar, is also rejected.
    return try {
      JsonReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
        reader.isLenient = false
        val token = reader.peek()
        when (token) {
          JsonToken.BEGIN_OBJECT,
          JsonToken.BEGIN_ARRAY,
          -> {
            // Valid JSON structure, consume the file to verify it's complete
            reader.skipValue()
            true
          }
          else -> false
        }
      }
    } catch (e: Exception) {
      SdkLogger.debug("Invalid Bin File format (streaming check): ${e.message}")
      false
    }
  }

  private fun fileAlreadyExist(
    filename: String,
    context: Context,
  ): Boolean {
    // fileList() names the files in the app's private files directory, which is where downloadFile
    // saves. A null list counts as not present.
    val filesList = context.fileList()
    val fileAlreadyExist = filesList?.contains(filename) == true
    SdkLogger.debug("is $filename file already exist? $fileAlreadyExist")
    return fileAlreadyExist
  }

  private fun shouldUpdateFile(
    context: Context,
    fileUrl: String,
    filename: String,
  ): Boolean {
    val binCardFile = File(context.filesDir, filename)
    val currentTime = Date().time
    val lastModified = binCardFile.lastModified()
    val diffInMillis = currentTime - lastModified
    // The threshold is 1000*60*60*24*1 = 86,400,000 ms, so a file last modified 25 hours ago
    // triggers a download and one from 23 hours ago does not.
    return diffInMillis > 1000 * 60 * 60 * 24 * DAYS_TO_RETRY // retry after a day
  }

  companion object {
    const val BIN_RANGE_FILENAME = "BINRangeFile.json"
    const val BIN_OPTIONS_FILENAME = "binOptions.json"
    private const val DAYS_TO_RETRY = 1

    private const val UPDATE_URL = "%s/brandchoice/typeCarte-tree.json"
    private const val FR_PLATFORM = "https://static.eu-platform.example/static/commons"
    private const val WORLD_PLATFORM = "https://static.latam-platform.example/static/commons-br"
    private const val BIN_OPTIONS_URL = "https://static.latam-platform.example/static/commons-br/brandchoice/"
    /**
     * Kept in the companion so every scheduler instance sees, and can interrupt, the same
     * in-flight thread for each file.
     */
    private var threadForBinRangeFile: Thread? = null
    private var threadForBinOptionsFile: Thread? = null

    private const val CHUNK_SIZE = 1024
  }
}
