/*
 * The README's start command: `mvn -q test -Dtest=Start`. Starts the server STAND-IN on
 * 127.0.0.1, launches MainActivity under Robolectric (the host) against it, and prints the texts
 * that the first screen shows.
 */
package ru.cydenix.monitor.stub

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.cydenix.monitor.BuildConfig
import ru.cydenix.monitor.MainActivity

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule(order = 0)
    val server = StubServerRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        val texts = mutableListOf<String>()
        fun collect(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            node.children.forEach(::collect)
        }
        collect(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("Server stand-in: ${BuildConfig.BASE_URL}")
        println("MainActivity shows:")
        texts.forEach { println("  $it") }
    }
}
