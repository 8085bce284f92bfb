/*
 * Checks that every generated binding class in the databinding source folder can inflate its
 * layout in a themed Robolectric context and hand back a root view.
 */
package com.ixleria.sdk

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.view.ContextThemeWrapper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Each layout inflates through its view-binding class, with every view that bind() looks up. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyBindingInflatesItsLayout() {
        // The layouts inflate under R.style.PaymentSdkTheme, so any theme attribute they reference
        // resolves against it.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.PaymentSdkTheme)
        // The binding names come from source file names, read relative to the working directory;
        // list() returns null if the folder is absent, and the !! then fails the test.
        val bindings = File("src/main/java/com/ixleria/sdk/databinding").list()!!.map { it.removeSuffix(".java") }
        for (name in bindings) {
            // inflate(LayoutInflater) is static, so it is invoked with a null receiver.
            val inflate = Class.forName("com.ixleria.sdk.databinding.$name")
                .getMethod("inflate", LayoutInflater::class.java)
            val binding = inflate.invoke(null, LayoutInflater.from(context))
            assertNotNull(name, binding.javaClass.getMethod("getRoot").invoke(binding) as View)
        }
    }
}
