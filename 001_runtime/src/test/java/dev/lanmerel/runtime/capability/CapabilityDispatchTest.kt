/*
 * Exercises capability dispatch at three levels. Bytecode CAPABILITY_CALL instructions run on a
 * LanmerelVM, whose registry is a ScopedCapabilityRegistry layered over a parent. Direct calls
 * test each kind: sync, suspend, flow and composable. A lookup matches on both id and kind, so a
 * registration of another kind neither answers a call nor hides the parent's. Finally,
 * validateManifest reports unmet requirements in manifest order.
 */
package dev.lanmerel.runtime.capability

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.MissingCapabilityError
import dev.lanmerel.runtime.UnknownCapabilityException
import dev.lanmerel.runtime.vm.LanmerelVM
import dev.lanmerel.testing.KtxBuilder
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 6: host capabilities reached from parsed bundles and through the registries' own API. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CapabilityDispatchTest {
    private val runtime = LanmerelRuntime(RuntimeEnvironment.getApplication())
    /**
     * As a Short, 0x8001 is -32767, and the bytecode's u16 operand 0x8001 names this same id.
     */
    private val highId = 0x8001.toShort() // ids are signed 16-bit operands
    private val shown = mutableListOf<String>()

    @Test
    fun bytecodeCallsSyncCapabilitiesThroughAScopedRegistry() {
        val voidArgs = mutableListOf<Any?>()
        // Registration returns the registry, so calls chain. The parent holds sync 1 and 2 and
        // suspend 4.
        val parent = CapabilityRegistry().register(1) { "parent-${it[0]}" }.register(2) { "shadowed" }
            .registerSuspend(4) { "suspend only" }
        val scoped = ScopedCapabilityRegistry(parent).apply {
            register(2) { "local" }
            register(highId) { voidArgs.addAll(it); "dropped" }
        }
        val bundle = runtime.parseBundle(KtxBuilder().apply {
            entry("call", function("call", params = 1) {
                // The operands are the destination register, a u16 id, then a u8 argument count
                // followed by the argument registers. So register 1 = capability 1 called with
                // register 0.
                op("CAPABILITY_CALL", 1).u16(1).u8(1, 0)
                op("CAPABILITY_CALL", 2).u16(2).u8(0)
                // The void call passes registers 0 and 1, "x" and "parent-x", and keeps no result.
                op("CAPABILITY_CALL_VOID").u16(0x8001).u8(2, 0, 1)
                op("LIST_NEW", 3); op("LIST_ADD", 3, 1); op("LIST_ADD", 3, 2); op("RETURN", 3)
            })
            // Entries cap153 (0x99) and cap4 each make a sync call with no arguments. Id 4 exists
            // only as a suspend capability.
            for (id in listOf(0x99, 4)) entry("cap$id", function("cap$id") { op("CAPABILITY_CALL", 0).u16(id).u8(0); op("RETURN", 0) })
        }.build())
        val vm = LanmerelVM(bundle, scoped)
        // Local registrations win, others fall through to the parent; the void call's result is dropped.
        assertEquals(listOf("parent-x", "local"), vm.executeByName("call", listOf("x")))
        assertEquals(listOf("x", "parent-x"), voidArgs)
        // Unknown to both registries, or registered only as another kind: UnknownCapabilityException.
        for (name in listOf("cap153", "cap4")) {
            // The VM reports the failure as a KBCException whose cause carries the missing id.
            val e = assertThrows(KBCException::class.java) { vm.executeByName(name) }
            assertEquals(name.removePrefix("cap").toShort(), (e.cause as UnknownCapabilityException).id)
        }
    }

    @Test
    fun suspendFlowAndComposableCapabilitiesRunByKind() {
        val parent = CapabilityRegistry().registerSuspend(1) { "parent ${it[0]}" }.registerFlow(2) { flowOf(it[0], "done") }
            .registerComposable(3) { shown += "parent ${it[0]}" }
        val scoped = ScopedCapabilityRegistry(parent).apply {
            registerSuspend(4) { "local ${it[0]}" }
            registerComposable(5) { shown += "local ${it[0]}" }
            // Only the flow kind is taken locally for id 3.
            registerFlow(3) { flowOf() } // another kind of 3 here leaves the composable 3 to the parent
        }
        runBlocking {
            assertEquals(listOf("parent a", "local b"), listOf(scoped.invokeSuspend(1, listOf("a")), scoped.invokeSuspend(4, listOf("b"))))
            assertEquals(listOf("c", "done"), scoped.invokeFlow(2, listOf("c")).toList())
            // Id 2 is registered only as a flow, so a suspend call to it is unknown.
            assertThrows(UnknownCapabilityException::class.java) { runBlocking { scoped.invokeSuspend(2, emptyList()) } }
        }
        // An unknown flow is reported when invokeFlow is called, before anything is collected.
        assertThrows(UnknownCapabilityException::class.java) { scoped.invokeFlow(1, emptyList()) }
        runComposeUiTest {
            // Composable capabilities run during composition. Recomposition may run them again, so
            // the check below uses distinct.
            setContent { scoped.invokeComposable(3, listOf("d")); scoped.invokeComposable(5, listOf("e")) }
            waitForIdle()
        }
        assertEquals(listOf("parent d", "local e"), shown.distinct())
    }

    @Test
    fun validateManifestListsUnmetRequirementsInOrder() {
        val bundle = runtime.parseBundle(KtxBuilder().apply {
            // The requirements span all four kinds for ids 1 to 4, plus 0x0A00 to 0x0A03 and
            // 0x0A04.
            requires(6, "location").requires(1, "clock").requires(2, "fetch").requires(3, "ticks").requires(4, "map")
            (0x0A00..0x0A03).forEach { requires(it, "vmState$it") }
            requires(5, "camera").requires(0x0A04, "notReserved")
        }.build())
        val registry = CapabilityRegistry().register(1) { 0 }.registerSuspend(2) { 0 }.registerFlow(3) { flowOf() }
            .registerComposable(4) {}
        val missing = registry.validateManifest(bundle.manifest)
        // Ids 0x0A00 to 0x0A03 are never registered yet are not reported. Ids 1 to 4 are met by
        // registrations of any kind.
        assertEquals(
            listOf(MissingCapabilityError(6, "location"), MissingCapabilityError(5, "camera"), MissingCapabilityError(0x0A04, "notReserved")),
            missing,
        )
        // The id is written in hex without leading zeros, so 0x0A04 prints as 0xA04.
        assertEquals("Missing capability 'notReserved' (id=0xA04)", missing.last().message)
        registry.register(6) { 0 }.register(5) { 0 }.register(0x0A04) { 0 }
        assertEquals(emptyList<MissingCapabilityError>(), registry.validateManifest(bundle.manifest))
        // A scoped registry counts its parent's registrations, as its invocations reach them.
        assertEquals(emptyList<MissingCapabilityError>(), ScopedCapabilityRegistry(registry).validateManifest(bundle.manifest))
    }
}
