/*
 * Builds a one-function bundle with KtxBuilder, parses it through the runtime and runs it by name
 * on a LanmerelVM.
 */
package dev.lanmerel.runtime

import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.vm.LanmerelVM
import dev.lanmerel.testing.KtxBuilder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FirstBundleTest {
    @Test
    fun parsedBundleRunsItsEntryPoint() {
        val bytes = KtxBuilder().apply {
            entry("answer", function("answer", params = 1) {
                op("LOAD_INT", 1).i32(2)
                // The argument 21 arrives in register 0 and register 1 holds 2, so register 2
                // becomes 21 × 2 = 42.
                op("MUL_INT", 2, 0, 1)
                op("RETURN", 2)
            })
        }.build()
        val runtime = LanmerelRuntime(RuntimeEnvironment.getApplication())
        val vm = LanmerelVM(runtime.parseBundle(bytes), CapabilityRegistry())
        assertEquals(42, vm.executeByName("answer", listOf(21)))
    }
}
