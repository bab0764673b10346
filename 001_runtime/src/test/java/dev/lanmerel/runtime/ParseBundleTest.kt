/*
 * Builds a bundle that fills every section and checks that parsing returns each section as
 * written. It also checks a set of damaged or inconsistent byte arrays, each of which must throw
 * LanmerelBundleLoadException rather than return a bundle.
 */
package dev.lanmerel.runtime

import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.bytecode.CapabilityRequirement
import dev.lanmerel.bytecode.KBCComposableDescriptor
import dev.lanmerel.bytecode.KBCContinuationEntry
import dev.lanmerel.bytecode.KBCTypeDescriptor
import dev.lanmerel.bytecode.KBCViewModelDescriptor
import dev.lanmerel.runtime.bundle.LanmerelBundleLoadException
import dev.lanmerel.testing.Bytes
import dev.lanmerel.testing.KtxBuilder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ParseBundleTest {
    private val runtime = LanmerelRuntime(RuntimeEnvironment.getApplication())
    /**
     * The table is compared byte for byte after parsing, so the test treats its content as opaque.
     */
    private val modifierTable = Bytes().u16(1).u8(1, 0x02).f32(8f).bytes()

    private fun fullBundle() = KtxBuilder(appVersion = 7).apply {
        val base = type("Base")
        // The supertype is given by type-pool index: Base is 0, and a type with no supertype is
        // stored as -1.
        val state = type("State", superType = base, fields = 2)
        // The continuation pair 3 to 9 is expected back as KBCContinuationEntry(3, 9).
        val init = function("init", params = 1, locals = 4, continuations = listOf(3 to 9)) { op("RETURN", 0) }
        val screen = function("Screen") { op("RETURN", 0) }
        // The entry maps to function index 1, because init is 0. The second descriptor is native,
        // with capability id 5.
        entry("Screen", screen).composable(screen).composable(0, native = true, capId = 5)
        // The view model refers to type 1 and init function 0, maps "inc" to function 1, and adds
        // a manifest requirement of id 5.
        viewModel("CounterVm", state, init, mapOf("inc" to screen)).requires(5, "camera")
        modifierTable = this@ParseBundleTest.modifierTable
    }

    @Test
    fun everySectionIsRead() {
        val builder = fullBundle()
        val bundle = runtime.parseBundle(builder.build())
        assertEquals(7, bundle.appVersion)
        assertEquals(builder.strings, bundle.stringPool)
        assertEquals(listOf(KBCTypeDescriptor("Base", -1, 0), KBCTypeDescriptor("State", 0, 2)), bundle.typePool)
        val (init, screen) = bundle.functions
        assertEquals(listOf("init", 1, 4, listOf(KBCContinuationEntry(3, 9))),
            listOf(init.name, init.parameterCount, init.localCount, init.continuationTable))
        // Screen sets no locals, and the parsed function reports 16.
        assertEquals(listOf("Screen", 0, 16, emptyList<KBCContinuationEntry>()),
            listOf(screen.name, screen.parameterCount, screen.localCount, screen.continuationTable))
        // RETURN with one register operand takes two bytes.
        assertEquals(2, screen.code.size)
        assertEquals(mapOf("Screen" to 1), bundle.entryPoints)
        assertEquals(listOf(KBCComposableDescriptor(1, false, 0), KBCComposableDescriptor(0, true, 5)), bundle.composables)
        assertEquals(listOf(KBCViewModelDescriptor("CounterVm", 1, 0, mapOf("inc" to 1))), bundle.viewModels)
        assertArrayEquals(modifierTable, bundle.modifierTable)
        assertEquals(CapabilityManifest(listOf(CapabilityRequirement(5, "camera"))), bundle.manifest)
    }

    @Test
    fun malformedBytesAreRefusedAsLoadErrors() {
        val good = fullBundle().build()
        // In order, the variants are: the first byte replaced, byte 5 overwritten, one trailing
        // byte added, an entry pointing at a function that doesn't exist, a view model whose type
        // index has no type, and a two-byte modifier table.
        val refused = mutableListOf(
            good.copyOf().also { it[0] = 'X'.code.toByte() },
            good.copyOf().also { it[5] = 2 },
            good + 0,
            KtxBuilder().apply { entry("Screen", 3) }.build(),
            KtxBuilder().apply { viewModel("Vm", typeIndex = 0) }.build(),
            KtxBuilder().apply { modifierTable = byteArrayOf(0, 1) }.build(),
        )
        // Every strict prefix of a valid bundle, the empty one included, must also be refused.
        for (length in good.indices) refused += good.copyOf(length)
        for (bytes in refused) {
            assertThrows(LanmerelBundleLoadException::class.java) { runtime.parseBundle(bytes) }
        }
    }
}
