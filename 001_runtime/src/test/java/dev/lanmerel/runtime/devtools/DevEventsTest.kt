/*
 * Runs one function that makes a capability call, a composable call and a constructor call, and
 * collects the first three dev events. It repeats with a name resolver, without one, and with the
 * dev overlay off. A recording adapter registry stands in for composition, so the composable call
 * is checked as a string. Event durations vary per run, so they are stripped before comparison.
 */
package dev.lanmerel.runtime.devtools

import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorAdapter
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCParamSet
import dev.lanmerel.runtime.vm.LanmerelVM
import dev.lanmerel.testing.KtxBuilder
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 12: with the dev overlay on, capability, composable and constructor dispatches emit named events. */
@RunWith(RobolectricTestRunner::class)
class DevEventsTest {
    /** Records COMPOSABLE_CALLs made without a compose engine instead of refusing them. */
    private class RecordingAdapterRegistry : KBCAdapterRegistry() {
        /**
         * Entries read "id:first string param", for example "3:hi".
         */
        val calls = mutableListOf<String>()
        override fun recordTestInvocation(adapterId: Short, params: KBCParamSet) {
            calls += "$adapterId:${params.getString(0)}"
        }
    }

    private val names = object : KBCAdapterNameResolver {
        override fun resolveAdapterName(id: Short) = "Text#$id"
        override fun resolveConstructorName(id: Short) = "Point#$id"
        override fun resolveCapabilityName(id: Short) = "clock#$id"
    }

    private val bundle = LanmerelRuntime(RuntimeEnvironment.getApplication()).parseBundle(KtxBuilder().apply {
        // With param "hi": capability 7 gets ["hi", 42], composable 3 gets register 0 and the int
        // 5, and constructor 9 gets 4, so the function returns "P(4)".
        entry("screen", function("screen", params = 1) {
            op("LOAD_INT", 2).i32(42)
            op("CAPABILITY_CALL", 1).u16(7).u8(2, 0, 2)
            op("COMPOSABLE_CALL").u16(3).u8(2, 0); vReg(0).u8(1); vInt(5)
            op("CONSTRUCT_JVM", 3).u16(9).u8(1, 0); vInt(4)
            op("RETURN", 3)
        })
    }.build())

    /**
     * Returns the recorded adapter calls plus the result as a string, with the events, or null
     * when the VM has no devEvents.
     */
    private fun runScreen(config: LanmerelConfig, resolver: KBCAdapterNameResolver?): Pair<List<String>, List<LanmerelDevEvent>?> {
        val adapters = RecordingAdapterRegistry()
        val constructors = KBCConstructorRegistry().apply { register(KBCConstructorAdapter(9, "demo.Point", 1) { "P(${it.getInt(0)})" }) }
        val vm = LanmerelVM(
            bundle, CapabilityRegistry().register(7) { "now" }, adapters, constructors, config = config, nameResolver = resolver,
        )
        return runBlocking {
            // No replay: the collector subscribes before the bytecode runs.
            val collected = vm.devEvents?.let { async(start = CoroutineStart.UNDISPATCHED) { it.events.take(3).toList() } }
            val result = vm.executeByName("screen", listOf("hi"))
            (adapters.calls + "$result") to collected?.let { withTimeout(10_000) { it.await() } }
        }
    }

    /**
     * Durations differ on every run, so the expected events are built with 0 and both sides drop
     * the field.
     */
    private fun List<LanmerelDevEvent>.withoutDurations() = map { it.toString().replace(Regex("durationNs=\\d+"), "") }

    private fun expected(capability: String, adapter: String, constructor: String) = listOf(
        LanmerelDevEvent.CapabilityInvoked(7, capability, "[\"hi\", 42]", 0),
        LanmerelDevEvent.ComposableCallDispatched(3, adapter, "{0=Register(index=0), 1=IntVal(value=5)}", 0),
        LanmerelDevEvent.ConstructJvmDispatched(9, constructor, "{0=IntVal(value=4)}", 0),
    ).withoutDurations()

    @Test
    fun dispatchesEmitEventsWithResolvedNames() {
        val (calls, events) = runScreen(LanmerelConfig(enableDevOverlay = true), names)
        assertEquals(listOf("3:hi", "P(4)"), calls)
        assertEquals(expected("clock#7", "Text#3", "Point#9"), events!!.withoutDurations())
        // Without a resolver the ids name themselves; without the overlay there is no event sink.
        val (_, unnamed) = runScreen(LanmerelConfig(enableDevOverlay = true), null)
        assertEquals(expected("cap_0x7", "adapter_0x3", "ctor_0x9"), unnamed!!.withoutDurations())
        // With the overlay off, the dispatches give the same results, but there is no event sink.
        val (plainCalls, none) = runScreen(LanmerelConfig(), names)
        assertEquals(calls, plainCalls)
        assertNull(none)
    }
}
