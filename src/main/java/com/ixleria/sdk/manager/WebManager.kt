/*
 * Hosts the payment flow's 3DS, redirect (DCC choice) and receipt pages in a WebView and relays
 * their outcome to a WebViewCallback. A process* call stores the listener and its input string,
 * clears the other inputs, and hands off to a load* method that validates the JSON. For redirect
 * and receipt, the load* method also probes the remote URL on a background thread, then posts back
 * to the main thread to set currentState and load the local asset page. That page reads its input
 * and reports results through the JavaScript object registered as "sdk". Those callbacks forward
 * to the listener and reset currentState to NONE.
 */
package com.ixleria.sdk.manager

import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ixleria.sdk.engine.paymentForm.generator.WebViewCallback
import com.ixleria.sdk.exception.LyraMobException
import com.ixleria.sdk.util.SdkLogger
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

internal const val THREEDS_URL = "file:///android_asset/3ds.html"
internal const val REDIRECT_URL = "file:///android_asset/redirect.html"
internal const val RECEIPT_URL = "file:///android_asset/receipt.html"

class WebManager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    WebView(context, attrs) {
    /**
     * Tracks which asset page is active; onPageFinished, isRedirectRunning and isReceiptDisplayed
     * read it, and every terminal bridge callback sets it back to NONE.
     */
    private var currentState = STATE.NONE
    /**
     * Assigned by each process* call; any bridge callback or error path that runs before the first
     * such call throws because the lateinit field is unset.
     */
    private lateinit var paymentFormGeneratorListener: WebViewCallback
    private var instruction = "";
    private var answer = ""
    internal var response = ""
        private set

    enum class STATE {
        THREEDS, REDIRECT, RECEIPT, NONE
    }

    /**
     * Methods annotated with JavascriptInterface run on the WebView's JavaScript bridge thread,
     * not the main thread. dccError and closeReceipt post their listener call to the main looper,
     * while the others call the listener directly on that thread.
     */
    private val javascriptInterface = object {
        @JavascriptInterface
        fun ready() {
            // We don't care about this anymore.
        }

        @JavascriptInterface
        fun instruction(): String {
            return instruction;
        }

        @JavascriptInterface
        fun success(res: String) {
            //Success case.
            paymentFormGeneratorListener.onWebViewSuccess(res)
            currentState = STATE.NONE
        }

        @JavascriptInterface
        fun error(err: String) {
            //Error case.
            paymentFormGeneratorListener.onWebViewError(err, instruction)
            currentState = STATE.NONE
        }


        @JavascriptInterface
        fun redirectUrl(): String {
            return getRedirectUrl()
        }

        @JavascriptInterface
        fun choice(res: String) {
            //DCC choice made
            paymentFormGeneratorListener.onDccChoiceSuccess(res)
            currentState = STATE.NONE
        }

        @JavascriptInterface
        fun cancel(res: String) {
            //DCC step cancelled
            paymentFormGeneratorListener.onDccChoiceCancel()
            currentState = STATE.NONE
        }

        @JavascriptInterface
        fun dccError(res: String) {
            //DCC default case
            SdkLogger.error(javaClass.toString(), "DCC encounter error, default case was called. ${mapOf("answer" to answer, "res" to res)}")
            Handler(Looper.getMainLooper()).post {
                paymentFormGeneratorListener.onRedirectError(answer)
            }
            currentState = STATE.NONE
        }

        // Built from the stored response JSON under _reserved.receipt.url with the device language
        // appended, the same way getRedirectUrl builds its URL.
        @JavascriptInterface
        fun receiptUrl(): String {
            //get receipt URL
            return JSONObject(response).optJSONObject("_reserved").optJSONObject("receipt").getString("url") + "&language=" + Locale.getDefault().language

        }

        @JavascriptInterface
        fun closeReceipt() {
            //Receipt closed
            Handler(Looper.getMainLooper()).post {
                paymentFormGeneratorListener.onReceiptClosed(response)
            }
            currentState = STATE.NONE
        }
    }

    init {
        settings.javaScriptEnabled = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
            (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // Remote inspection of the pages is turned on only for debuggable app builds on KitKat
            // or later.
            setWebContentsDebuggingEnabled(true);
        }

        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.domStorageEnabled = true

        addJavascriptInterface(javascriptInterface, "sdk")
        webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only ERROR-level console messages are logged, tagged with the current
                // instruction; returning true marks every message as handled.
                consoleMessage?.run {
                    if (messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                        SdkLogger.error("Blocking JavaScript Error in 3DS Process: ${message()} -- line ${lineNumber()} of ${sourceId()} -- Instruction: $instruction")
                    }
                }
                return true
            }
        }
        webViewClient = object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                // Fires for any finished page; the listener hears about visibility only when a
                // redirect or receipt is active, or when the 3DS instruction asks for a visible
                // target.
                if (isRedirectRunning() || is3dsVisible() || isReceiptDisplayed()) {
                    paymentFormGeneratorListener.onWebviewVisible(true)
                }
            }
        }
    }

    private fun getRedirectUrl(): String {
        // optString yields an empty string when redirectUrl is absent, so the result still ends
        // with the language suffix; with a device language of fr, a redirectUrl ending in ?id=7
        // becomes ...?id=7&language=fr.
        return JSONObject(answer).optString("redirectUrl") + "&language=" + Locale.getDefault().language
    }


    /**
     * Each process* entry point clears the inputs that belong to the other flows, so the bridge
     * getters and is3dsVisible only see the current one.
     */
    internal fun process3DS (instruction: String, paymentFormGeneratorListener: WebViewCallback) {
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        response = ""
        this.instruction = instruction
        answer = ""
        load3DS( instruction )
    }

    internal fun processRedirect(answer: String, paymentFormGeneratorListener: WebViewCallback){
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        response = ""
        this.answer = answer;
        instruction = ""
        loadRedirect(answer)
    }

    internal fun processReceipt(response: String, paymentFormGeneratorListener: WebViewCallback){
        this.paymentFormGeneratorListener = paymentFormGeneratorListener
        this.response = response
        this.answer = ""
        this.instruction = ""
        loadReceipt(response)
    }

    internal fun isRedirectRunning(): Boolean {
        return currentState == STATE.REDIRECT
    }

    internal fun isReceiptDisplayed(): Boolean { return currentState == STATE.RECEIPT }

    /**
     * 3DS visibility comes from value.target.visible in the instruction rather than from
     * currentState; missing keys or unparsable JSON give false.
     */
    private fun is3dsVisible(): Boolean {
        return try {
            val json = JSONObject(instruction)
            json.getJSONObject("value").getJSONObject("target").optBoolean("visible", false)
        } catch (e: Exception) {
            false
        }
    }

    private fun load3DS(instruction: String) {
        try {
            // Will raise an exception if json is not valid
            val json = JSONObject(instruction)
            // getJSONObject throws when value or target is missing, so a well-formed instruction
            // without that path also lands in the error branch.
            json.getJSONObject("value").getJSONObject("target")
            currentState = STATE.THREEDS
            loadUrl(THREEDS_URL)
        } catch (e: Exception) {
            // Need to fallback
            paymentFormGeneratorListener.onWebViewError("instruction not valid")
            currentState = STATE.NONE
        }
    }

    private fun loadRedirect(answer: String) {
        try {
            // Will raise an exception if json is not valid
            JSONObject(answer)
            // The reachability callback runs on a background thread, so the state change and
            // loadUrl are posted to the main looper.
            isUrlReachable(getRedirectUrl()) { isReachable ->
                Handler(Looper.getMainLooper()).post {
                    if(isReachable) {
                        currentState = STATE.REDIRECT
                        loadUrl(REDIRECT_URL)
                    } else {
                        SdkLogger.error(javaClass.toString(), "DCC choice encounter error, URL is unreachable. ${mapOf("answer" to answer)}")
                        paymentFormGeneratorListener.onRedirectError(answer)
                        currentState = STATE.NONE
                    }
                }
            }

        } catch (e: Exception) {
            //Cancel the DCC Choice.
            paymentFormGeneratorListener.onRedirectError("instruction not valid")
            currentState = STATE.NONE
        }
    }

    private fun loadReceipt(response: String) {
        try {
            val json = JSONObject(response)
            // If _reserved or receipt is missing, optJSONObject returns null and the chained call
            // throws, which the catch below turns into onReceiptClosed.
            val receiptUrl = json.optJSONObject("_reserved").optJSONObject("receipt").optString("url")
            isUrlReachable(receiptUrl) { isReachable ->
                Handler(Looper.getMainLooper()).post {
                    if(isReachable) {
                        currentState = STATE.RECEIPT
                        loadUrl(RECEIPT_URL)
                    } else {
                        SdkLogger.error(javaClass.toString(), "DCC receipt URL is unreachable. ${mapOf("response" to response)}")
                        paymentFormGeneratorListener.onReceiptClosed(response)
                    }
                }
            }

        } catch (e: Exception) {
            SdkLogger.error(javaClass.toString(), "DCC receipt encounter error. ${mapOf("response" to response)}", LyraMobException(LyraMobException.ErrorType.UNEXPECTED_ERROR, e))
            //Cancel the operation
            paymentFormGeneratorListener.onReceiptClosed(response)
            currentState = STATE.NONE
        }
    }

    private fun isUrlReachable(url: String, callback: (Boolean) -> Unit) {
        // AsyncTask.execute runs the probe on a background executor, and the callback is invoked
        // on that same thread with the result.
        AsyncTask.execute {
            var isReachable = false
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val connectedNetwork = connectivityManager.activeNetworkInfo

            // Without an active, connected network the URL is not contacted and the result is
            // false.
            if (connectedNetwork != null && connectedNetwork.isConnected){
                try {
                    //doing network access stuff here
                    val urlc = URL(url).openConnection() as HttpURLConnection
                    urlc.connectTimeout = 10000
                    urlc.readTimeout = 10000
                    urlc.connect()
                    // Only HTTP 200 counts as reachable; other status codes, a connect or read
                    // timeout after 10 seconds, and any exception all yield false.
                    if (urlc.responseCode == HttpURLConnection.HTTP_OK) {
                        isReachable = true                   // URL is reachable
                    }
                    urlc.disconnect()
                }catch ( e: Exception){
                    isReachable = false
                }
            } else {
                isReachable = false
            }

            callback(isReachable)
        }

    }
}
