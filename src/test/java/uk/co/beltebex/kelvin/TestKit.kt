package uk.co.beltebex.kelvin

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.lang.reflect.ParameterizedType
import javax.inject.Provider
import org.robolectric.Shadows.shadowOf
import uk.co.beltebex.kelvin.stub.StandInNode

/** A stand-in node the connect screen offers as the access point (set before the activity starts). */
internal fun standInNode(): StandInNode =
    StandInNode().start().also { System.setProperty("kelvin.softap.address", it.address) }

/** One of the app's own singletons, taken from its Dagger component. */
internal inline fun <reified T> singleton(): T {
    val c = (ApplicationProvider.getApplicationContext<Context>() as GeneratedComponentManagerHolder).generatedComponent()
    c.javaClass.declaredMethods.firstOrNull { it.returnType == T::class.java && it.parameterCount == 0 }
        ?.let { it.isAccessible = true; return it.invoke(c) as T }
    val f = c.javaClass.declaredFields.first {
        (it.genericType as? ParameterizedType)?.actualTypeArguments?.singleOrNull() == T::class.java
    }
    f.isAccessible = true
    return (f.get(c) as Provider<*>).get() as T
}

internal fun ComposeTestRule.waitForText(text: String, ms: Long = 10_000) =
    waitUntil(ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Clicks the node with [text], scrolled into view first (the screens are taller than the test's). */
internal fun ComposeTestRule.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

internal fun ComposeTestRule.connect() {
    onNodeWithText("Node's access point", substring = true).performClick()
    waitForText("Connected · 127.0.0.1")
}

/** Runs the main looper until [value] gives non-null (view models and services post there). */
internal fun <T : Any> await(ms: Long = 10_000, value: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out")
}
