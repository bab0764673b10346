/*
 * Exercises the JIT tier through LanmerelVM, using a threshold of 3 and a temporary DEX cache
 * folder. A two-function bundle is run again and again. After awaitQuiescence each test checks the
 * VM's answers, the JIT's untranslatable and compiled status, and how many files are in the cache
 * folder. Separate tests drive KBCProfiler directly and check the warning and interpreter fallback
 * when no cache folder is given.
 */
package dev.lanmerel.runtime.vm

import android.util.Log
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.testing.KtxBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LanmerelVMJitTest {
    @get:Rule val tmp = TemporaryFolder()

    // Function 0 is on the translator's whitelist, function 1 (DIV_INT) is not.
    private fun vm(dexCacheDir: File?, enableJIT: Boolean = true) = LanmerelVM(
        LanmerelBundle.read(KtxBuilder().apply {
            function("add", params = 2) { op("ADD_INT", 2, 0, 1); op("RETURN", 2) }
            function("div", params = 2) { op("DIV_INT", 2, 0, 1); op("RETURN", 2) }
        }.build()),
        CapabilityRegistry(),
        config = LanmerelConfig(enableJIT = enableJIT, dexCacheDir = dexCacheDir, jitThreshold = 3),
    )

    @Test
    fun hotFunctionsAreQueuedAtTheThresholdAndStillAnswerThroughTheInterpreter() {
        val dir = tmp.newFolder()
        val vm = vm(dir)
        // The cast exposes awaitQuiescence and the per-function status queries, and it fails if
        // the VM's jit is some other implementation.
        val jit = vm.jit as KBCTier1JIT
        // For i = 5, add(5, 3) must give 8 and div(20, 4) must give 5, whether or not either
        // function has been queued.
        fun callBoth(i: Int) {
            assertEquals(i + 3, vm.execute(0, listOf(i, 3)))
            assertEquals(i, vm.execute(1, listOf(i * 4, 4)))
        }
        (1..2).forEach(::callBoth)
        assertTrue(jit.awaitQuiescence(20_000))
        // Two calls per function stay below the threshold of 3, so no DEX file has been written
        // yet.
        assertEquals(0, dir.list()!!.size)
        assertFalse(jit.isUntranslatable(0) || jit.isUntranslatable(1))
        // The third call queues both; neither can be loaded here (no ART), so both are quarantined.
        (3..12).forEach(::callBoth)
        assertTrue(jit.awaitQuiescence(20_000))
        assertTrue(jit.isUntranslatable(0) && jit.isUntranslatable(1))
        assertFalse(jit.isCompiled(0))
        // Only the whitelisted function got as far as writing DEX, and only once.
        assertEquals(1, dir.list()!!.size)
        (13..15).forEach(::callBoth)
    }

    @Test
    fun profilerReportsEachFunctionOnceAtTheThreshold() {
        val profiler = KBCProfiler(2, 3)
        // Each function is counted separately: only the third call returns true, and later calls
        // go back to false.
        assertEquals(listOf(false, false, true, false, false), List(5) { profiler.recordCall(0) })
        assertEquals(listOf(false, false, true), List(3) { profiler.recordCall(1) })
    }

    @Test
    fun withoutACacheDirTheVmWarnsAndInterprets() {
        val vm = vm(dexCacheDir = null)
        assertFalse(vm.isJitActive)
        assertTrue(ShadowLog.getLogsForTag("LanmerelVM").single().let { it.type == Log.WARN && "dexCacheDir" in it.msg })
        repeat(5) { assertEquals(5, vm.execute(0, listOf(2, 3))) }
        assertTrue(vm(tmp.newFolder()).isJitActive)
        assertFalse(vm(tmp.newFolder(), enableJIT = false).isJitActive)
        // The count is still one, so building with a cache folder or with the JIT off adds no
        // warning.
        assertEquals(1, ShadowLog.getLogsForTag("LanmerelVM").size)
    }
}
