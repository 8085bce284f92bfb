/*
 * Stands in for the merchant app and the payer: it owns a Robolectric FragmentActivity, a running
 * stub platform and a LyraHandler that records the outcome. Tests get a form token from the
 * platform, pass it to process, then drive the payment dialog by view lookups, typing and clicks,
 * running the main looper after each step so the UI catches up. The handler writes response and
 * error, and waitFor conditions poll them. payAndHoldTheRequest and sendHeldRequests go in that
 * order: the first sends AsyncTask work into a list, and only the second restores the thread pool
 * and runs it.
 */
package com.ixleria.sdk

import android.os.AsyncTask
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixleria.sdk.callback.LyraHandler
import com.ixleria.sdk.callback.LyraResponse
import com.ixleria.sdk.exception.LyraException
import com.ixleria.sdk.view.ExpirationDateKeyboardFragment
import com.ixleria.sdk.view.PaymentDialogFragment
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPausedAsyncTask
import stubs.platform.StubPlatform
import java.time.Duration

/** Plays the merchant app and the payer around the library, with the stub platform running. */
class Payer(val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) {
    /**
     * Each Payer starts its own stub platform, which formToken then asks for tokens.
     */
    val platform: StubPlatform = StubPlatform.start()
    var response: LyraResponse? = null
    var error: LyraException? = null
    val handler = object : LyraHandler {
        override fun onSuccess(lyraResponse: LyraResponse) { response = lyraResponse }
        // Only the exception is kept; a response passed along with an error is dropped.
        override fun onError(lyraException: LyraException, lyraResponse: LyraResponse?) { error = lyraException }
    }

    init {
        // Only a plain FragmentActivity gets the reset and default initialize; a subclass passed
        // in is left for its test to set up.
        if (activity.javaClass == FragmentActivity::class.java) {
            // Clears the engine handler held on Lyra, so one left from an earlier test is not
            // reused.
            Lyra.engineHandler = null
            Lyra.initialize(activity, PUBLIC_KEY, "TEST")
        }
    }

    /** A form token from the stub platform, as a merchant's server would get it. */
    fun formToken(request: String = """{"amount":1000,"currency":"EUR","orderId":"order-1"}"""): String =
        platform.createPayment(request)

    fun process(formToken: String) {
        Lyra.process(activity.supportFragmentManager, formToken, handler)
        idle()
    }

    /** Runs the main looper until [done] holds, while background requests go on. */
    fun waitFor(what: String, done: () -> Boolean) {
        // Twenty-second deadline; fail throws AssertionError and ends the wait.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            // The sleep gives background request threads time to run between looper passes.
            Thread.sleep(20)
            idle()
        }
    }

    /**
     * Advances the paused main looper by 1100 ms, running every task due in that window, including
     * delayed posts.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))

    /**
     * The cast throws if no fragment has the tag, so callers must open the form first.
     */
    val dialog get() = activity.supportFragmentManager.findFragmentByTag("PaymentDialogFragment") as PaymentDialogFragment
    val form: View get() = dialog.requireView()

    fun <T : View> view(id: Int): T = form.findViewById<T>(id) ?: throw AssertionError("no view ${form.resources.getResourceName(id)}")

    /**
     * Field ids follow payment_sdk_field_<name>, looked up by name at run time.
     */
    fun field(name: String): EditText {
        val id = form.resources.getIdentifier("payment_sdk_field_$name", "id", form.context.packageName)
        val view = view<View>(id)
        // A field is either the EditText itself or a container whose first EditText in depth-first
        // order is used.
        return view as? EditText ?: find(view as ViewGroup) { it is EditText } as EditText
    }

    fun type(name: String, text: String) {
        field(name).setText(text)
        idle()
    }

    /** Opens the expiry keyboard from its field and taps a month and a year in it. */
    fun chooseExpiry(month: Int, year: Int) {
        field("expiryDate").performClick()
        idle()
        // single() fails unless exactly one expiry keyboard fragment is present.
        val keyboard = activity.supportFragmentManager.fragments.filterIsInstance<ExpirationDateKeyboardFragment>().single()
        val root = keyboard.requireView() as ViewGroup
        // Months are tapped as two digits, so 3 matches the label "03".
        tapText(root, "%02d".format(month))
        tapText(root, year.toString())
    }

    fun tapText(root: ViewGroup, text: String) {
        (find(root) { it is TextView && it.text.toString() == text }).performClick()
        idle()
    }

    fun find(root: ViewGroup, match: (View) -> Boolean): View = findOrNull(root, match) ?: throw AssertionError("no matching view")

    /**
     * Collects matches in pre-order: the root first, then each child's subtree in child order.
     */
    fun findAll(root: View, match: (View) -> Boolean): List<View> =
        (if (match(root)) listOf(root) else listOf()) +
            if (root is ViewGroup) (0 until root.childCount).flatMap { findAll(root.getChildAt(it), match) } else listOf()

    fun findOrNull(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        // Stops at the first match; an earlier child's subtree wins over later ones.
        if (root is ViewGroup) for (i in 0 until root.childCount) findOrNull(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /** Presses pay and waits for the handler, or for the error status panel of a retryable refusal. */
    fun pay() {
        // The panel's message before the click is the baseline, so a retryable refusal that only
        // changes the message also ends the wait.
        val statusBefore = dialog.getErrorStatusMessage()
        dialog.payBtn.performClick()
        waitFor("the payment's outcome") { response != null || error != null || dialog.getErrorStatusMessage() != statusBefore }
    }

    private val heldRequests = mutableListOf<Runnable>()

    /** Presses pay and holds the library's background requests back, so the payment stays running. */
    fun payAndHoldTheRequest() {
        // From here AsyncTask work is queued in heldRequests instead of running.
        ShadowPausedAsyncTask.overrideExecutor { heldRequests.add(it) }
        dialog.payBtn.performClick()
        waitFor("the request") { heldRequests.isNotEmpty() }
    }

    fun sendHeldRequests() {
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        // Runs the held requests on the pool in the order they were queued.
        heldRequests.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute)
    }

    companion object {
        const val PUBLIC_KEY = "12345678:testpublickey_example"
    }
}
