/*
 * Runs the counter bundle end to end under Robolectric, in the way a host would use it. The test
 * initializes the runtime and registers three composable adapters, each with a short id, a
 * qualified name and a count. It then shows LanmerelScreen and waits for "Count: 0". After
 * clicking "Add", it waits for "Count: 1". Finally it prints every text in the unmerged semantics
 * tree and writes a screenshot.
 */
package dev.lanmerel.example

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.bundle.LanmerelBundleSource
import dev.lanmerel.runtime.compose.KBCComposableAdapter
import dev.lanmerel.runtime.compose.LanmerelScreen
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The README's example: a host's part only. It sets up the runtime, registers the adapters its
 * build would generate, and shows the `counter.ktx` asset with LanmerelScreen.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CounterHostExample {
    @Test
    fun showCounterScreen() = runComposeUiTest {
        val runtime = LanmerelRuntime.initialize(RuntimeEnvironment.getApplication())
        // Adapters read the call's parameters by slot index. Here slot 0 is the text and slot 1
        // the modifier.
        runtime.adapterRegistry.register(KBCComposableAdapter(1.toShort(), "androidx.compose.foundation.text.BasicText", 2) { p ->
            BasicText(p.getString(0), p.getModifier(1))
        })
        runtime.adapterRegistry.register(KBCComposableAdapter(2.toShort(), "androidx.compose.foundation.layout.Column", 2) { p ->
            Column(p.getModifier(0)) { p.getContentSlot(1)?.invoke() }
        })
        // For this adapter, slot 0 holds the click lambda and slot 1 the label. A null lambda
        // makes the click do nothing.
        runtime.adapterRegistry.register(KBCComposableAdapter(3.toShort(), "com.example.ui.TextButton", 2) { p ->
            BasicText(p.getString(1), Modifier.clickable { p.getLambda(0)?.invoke() })
        })

        setContent {
            LanmerelScreen("CounterScreen", LanmerelBundleSource.Asset("counter.ktx"), fallback = { BasicText("Loading…") })
        }
        // Loading is asynchronous, so the test polls for the first count. It fails after 5
        // seconds.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Count: 0").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Add").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Count: 1").fetchSemanticsNodes().isNotEmpty() }

        // Walks the tree one level at a time. The sequence ends at the first level with no
        // children, and each Text entry is a list joined into one string.
        val texts = onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }
                .flatten().mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.toList()
        }
        println("LanmerelScreen shows: $texts")
        val png = File("target/lanmerel-example.png")
        ImageIO.write(onRoot().captureToImage().toAwtImage(), "png", png)
        println("Screenshot: ${png.absolutePath}")
    }
}
