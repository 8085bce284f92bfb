package com.ixleria.sdk

import com.ixleria.sdk.engine.paymentForm.detector.BrandDetectorFactory
import com.ixleria.sdk.model.Brand
import com.ixleria.sdk.scheduler.FileDownloaderScheduler
import com.ixleria.sdk.util.BinOptionsFileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.platform.StubPlatform
import java.io.File

/** BIN files fetched by Lyra.initialize from the static hosts (port 443 through stubs/platform/hosts). */
@RunWith(RobolectricTestRunner::class)
class BinFilesTest {
    private val pan = "1000000000000008" // a BIN that only the served files know

    private fun served(brand: String) = """{"values":{"1":"$brand"},"ranges":{"1":{"t":1}}}"""

    /** Lyra.initialize for [server], then waits (bounded) for its download threads to end. */
    private fun Payer.initialize(server: String) {
        Lyra.initialize(activity, Payer.PUBLIC_KEY, server)
        for (name in listOf("threadForBinRangeFile", "threadForBinOptionsFile")) {
            val thread = FileDownloaderScheduler::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null) as Thread?
            thread?.join(20_000)
            assertFalse("$name still running", thread?.isAlive == true)
        }
    }

    private fun Payer.detect(): String =
        BrandDetectorFactory.getBrandDetector(BrandDetectorFactory.BrandDetectorType.BIN_RANGE, activity,
            listOf(Brand("VISA"), Brand("MASTERCARD"))).detect(pan).single().brandName

    @After
    fun serveAssets() {
        StubPlatform.binRangeFile = null
        StubPlatform.binOptionsFile = null
    }

    @Test
    fun downloadedBinRangeFileDrivesTheCardForm() {
        StubPlatform.binRangeFile = served("MASTERCARD")
        val payer = Payer()
        payer.initialize("https://api.ixleria.com") // FR platform
        payer.process(payer.formToken())
        payer.waitFor("the card form") { payer.activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment")?.view != null }
        payer.type("pan", pan)
        payer.waitFor("the brand logo") { payer.field("pan").tag != null }
        assertEquals("MASTERCARD", payer.field("pan").tag)
    }

    @Test
    fun binFilesAreKeptOnlyWhenValidAndRefreshedWhenStale() {
        val payer = Payer()
        val file = File(payer.activity.filesDir, "BINRangeFile.json")
        StubPlatform.binRangeFile = served("MASTERCARD").dropLast(1) // not JSON: cut short
        payer.initialize("https://api.ixleria.com")
        assertFalse(file.exists())
        assertEquals("DEFAULT", payer.detect())
        file.writeText("""{"values":{"1":"VIS""") // damaged: the bundled file is read instead
        assertEquals("DEFAULT", payer.detect())
        file.delete()

        // WORLD platform: BIN range file from its own host, plus the bin options
        StubPlatform.binRangeFile = served("VISA")
        StubPlatform.binOptionsFile = """[{"bin":"1","cuotas":9,"delay":4}]"""
        payer.initialize("https://api.in.ixleria.com/")
        assertEquals("VISA", payer.detect())
        assertEquals(9, BinOptionsFileManager.getCuotasForBin(payer.activity, pan))
        assertEquals(4, BinOptionsFileManager.getDelayForBin(payer.activity, pan))

        StubPlatform.binRangeFile = served("MASTERCARD")
        payer.initialize("https://api.in.ixleria.com") // less than a day old: kept
        assertEquals("VISA", payer.detect())
        file.setLastModified(System.currentTimeMillis() - 25 * 3600_000L)
        StubPlatform.binRangeFile = "not json"
        payer.initialize("https://api.in.ixleria.com") // stale, but the download is not JSON: kept
        assertEquals("VISA", payer.detect())
        StubPlatform.binRangeFile = served("MASTERCARD")
        payer.initialize("https://api.in.ixleria.com") // stale: replaced
        assertEquals("MASTERCARD", payer.detect())
    }
}
