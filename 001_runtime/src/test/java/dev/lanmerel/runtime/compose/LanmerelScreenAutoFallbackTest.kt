/*
 * Tests LanmerelScreen called with no bundle source. The native entry point named by the screen is
 * taken from LanmerelEntryPointModule implementations found through the services file. When
 * several modules supply the same name, the first one's entry is used. An unknown name throws
 * IllegalStateException with a message that lists the known names.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.runComposeUiTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Modules as generated code registers them (services file in src/test/resources/META-INF/services).
class FirstEntryPointModule : LanmerelEntryPointModule {
    /**
     * Each entry has a qualified name and a composable that receives the screen's modifier.
     */
    override fun entryPoints() = mapOf(
        "AutoHome" to entryPoint("test.first.AutoHome") { modifier -> BasicText("native home", modifier) },
        "Shared" to entryPoint("test.first.Shared") {},
    )
}

class SecondEntryPointModule : LanmerelEntryPointModule {
    override fun entryPoints() = mapOf("Shared" to entryPoint("test.second.Shared") {}, "Second" to entryPoint("test.second.Second") {})
}

class ThrowingConstructorEntryPointModule : LanmerelEntryPointModule {
    /**
     * The module's constructor throws.
     */
    init { error("broken module") }

    override fun entryPoints(): Map<String, EntryPoint> = emptyMap()
}

class ThrowingEntryPointsModule : LanmerelEntryPointModule {
    override fun entryPoints(): Map<String, EntryPoint> = error("broken entryPoints()")
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LanmerelScreenAutoFallbackTest {
    @Test
    fun nativeFallbackComesFromServiceLoaderModulesAndUnknownNamesFail() {
        LanmerelEntryPointRegistry.installForTesting(null)
        // Broken modules are skipped; across modules the first name wins.
        assertEquals(setOf("AutoHome", "Shared", "Second"), LanmerelEntryPointRegistry.names())
        // The first module's qualified name wins for the shared name.
        assertEquals("test.first.Shared", LanmerelEntryPointRegistry.resolve("Shared")?.qualifiedName)

        runComposeUiTest {
            // The modifier reaches the native BasicText, so the test tag finds the rendered text.
            setContent { LanmerelScreen("AutoHome", modifier = Modifier.testTag("home")) }
            onNodeWithTag("home").assertTextEquals("native home")
        }
        val error = assertThrows(IllegalStateException::class.java) {
            // The composition error propagates out of runComposeUiTest.
            runComposeUiTest { setContent { LanmerelScreen("Nope") } }
        }
        assertEquals(buildMissingEntryPointMessage("Nope"), error.message)
        // The names are listed alphabetically (AutoHome, Second, Shared), not in module order.
        assertTrue(error.message!!.contains("Known entry points: AutoHome, Second, Shared —"))
    }
}
