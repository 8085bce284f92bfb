/*
 * Example merchant app: initializes the library, asks the payment platform for a form token (as the
 * merchant's server would), runs the payment and prints what the library reports.
 */
package com.ixleria.example

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.ixleria.sdk.Lyra
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.exception.LyraException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class MerchantActivity : FragmentActivity() {
    var outcome: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Lyra.initialize(this, "12345678:testpublickey_example", "TEST")
        Thread {
            val formToken = createPayment("""{"amount":1990,"currency":"EUR","orderId":"example-1"}""")
            runOnUiThread { Lyra.process(supportFragmentManager, formToken, handler) }
        }.start()
    }

    private val handler = object : LyraHandler {
        override fun onSuccess(lyraResponse: LyraResponse) = report("onSuccess: $lyraResponse")
        override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) =
            report("onError: ${lyraException.errorCode} ${lyraException.errorMessage}")
    }

    private fun report(text: String) {
        outcome = text
        println(text)
    }

    /** The platform's answer {"answer":{"formToken":...}}; the library accepts it as it is. */
    private fun createPayment(order: String): String {
        val platform = System.getProperty("com.ixleria.sdk.platform.99")
        val conn = URL("$platform/api-payment/V4/Charge/CreatePayment").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.outputStream.use { it.write(order.toByteArray()) }
        return JSONObject(conn.inputStream.bufferedReader().readText()).toString()
    }
}
