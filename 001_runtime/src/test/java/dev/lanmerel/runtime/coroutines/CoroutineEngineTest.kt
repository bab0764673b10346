/*
 * Tests the VM's coroutine engine on bundles built with continuation tables. Each function that
 * suspends lists (continuation id, pc) pairs, which await records as it emits AWAIT followed by
 * RESUME_RESULT. Bundles run through executeSuspend, executeByName or launchFunction with the
 * scope as parent. Capabilities report values from other threads through the received queue, and
 * the scope is cancelled after each test.
 */
package dev.lanmerel.runtime.coroutines

import dev.lanmerel.runtime.KBCEngineNotAvailableException
import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.vm.LanmerelVM
import dev.lanmerel.testing.Code
import dev.lanmerel.testing.KtxBuilder
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 7: suspension, async work and flows of parsed bundles, run by a VM given a real parent scope. */
@RunWith(RobolectricTestRunner::class)
class CoroutineEngineTest {
    /**
     * SupervisorJob keeps one failing child from cancelling the scope the VMs share.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Filled by capabilities from other threads; poll waits up to 10 seconds and returns null on
     * timeout.
     */
    private val received = LinkedBlockingQueue<Any>()

    @After
    fun cancelScope() = scope.cancel()

    /**
     * Passing a null parentScope builds a VM with no coroutine engine, as the last test relies on.
     */
    private fun vmOf(registry: CapabilityRegistry, parentScope: CoroutineScope? = scope, build: KtxBuilder.() -> Unit) =
        LanmerelVM(
            LanmerelRuntime(RuntimeEnvironment.getApplication()).parseBundle(KtxBuilder().apply(build).build()),
            registry, parentScope = parentScope,
        )

    /** AWAIT [contId], resuming into [dst]: the continuation table maps [contId] to the RESUME_RESULT that follows. */
    private fun Code.await(conts: MutableList<Pair<Int, Int>>, contId: Int, dst: Int) = apply {
        // pc is read after AWAIT is emitted, so the recorded offset is that of the RESUME_RESULT
        // that follows.
        op("AWAIT").i32(contId); conts += contId to pc; op("RESUME_RESULT", dst)
    }

    private fun poll(): Any? = received.poll(10, TimeUnit.SECONDS)

    @Test
    fun suspendCapabilityResultOrFailureResumesTheFrame() {
        // Capability 1 doubles its argument after 10ms; capability 2 always fails with "offline".
        val registry = CapabilityRegistry().registerSuspend(1) { delay(10); (it[0] as Int) * 2 }
            .registerSuspend(2) { delay(10); throw IllegalStateException("offline") }
        val vm = vmOf(registry) {
            val conts = List(3) { mutableListOf<Pair<Int, Int>>() }
            entry("double", function("double", params = 1, continuations = conts[0]) {
                // Traced with 20: the capability resumes with 40 in register 2, then 1 is added,
                // returning 41.
                op("CAPABILITY_CALL_SUSPEND", 1).u16(1).u8(1, 0); await(conts[0], 7, 2)
                op("LOAD_INT", 3).i32(1); op("ADD_INT", 2, 2, 3); op("RETURN", 2)
            })
            entry("guarded", function("guarded", continuations = conts[1]) {
                op("PUSH_HANDLER").target("catch").u16(0xFFFF)
                op("CAPABILITY_CALL_SUSPEND", 1).u16(2).u8(0); await(conts[1], 1, 2); op("RETURN", 2)
                // The caught value is a KBCException whose cause is the capability's exception, as
                // asserted below.
                mark("catch"); op("GET_EXCEPTION", 3); op("RETURN", 3)
            })
            entry("unguarded", function("unguarded", continuations = conts[2]) {
                // With no handler, the failure leaves executeSuspend as a KBCException with the
                // same cause.
                op("CAPABILITY_CALL_SUSPEND", 1).u16(2).u8(0); await(conts[2], 1, 2); op("RETURN", 2)
            })
        }
        runBlocking {
            assertEquals(41, vm.executeSuspend(vm.bundle.entryPoints.getValue("double"), listOf(20)))
            val caught = vm.executeSuspend(vm.bundle.entryPoints.getValue("guarded")) as KBCException
            assertEquals("offline", (caught.cause as IllegalStateException).message)
            val e = assertThrows(KBCException::class.java) { runBlocking { vm.executeSuspend(vm.bundle.entryPoints.getValue("unguarded")) } }
            assertEquals("offline", e.cause?.message)
        }
    }

    @Test
    fun asyncWithContextNestedCallsAndLaunchDeliverTheirValues() {
        // Thread names of each capability-1 call, in call order.
        val threads = mutableListOf<String>()
        // A single thread named kbc-io. Capability 2 returns it to WITH_CONTEXT, and the finally
        // block closes it.
        val io = Executors.newSingleThreadExecutor { Thread(it, "kbc-io") }.asCoroutineDispatcher()
        val registry = CapabilityRegistry()
            .registerSuspend(1) { synchronized(threads) { threads += Thread.currentThread().name }; delay(1); (it[0] as Int) * 2 }
            .register(2) { io }.register(3) { received.put(it[0]!!) }
        val vm = vmOf(registry) {
            // Every body suspends itself, so each nested frame is resumed by the engine too.
            val childConts = mutableListOf<Pair<Int, Int>>()
            val child = function("child", params = 1, continuations = childConts) {
                op("CAPABILITY_CALL_SUSPEND", 1).u16(1).u8(1, 0); await(childConts, 1, 2); op("RETURN", 2)
            }
            val report = function("report", params = 1) { op("CAPABILITY_CALL_VOID").u16(3).u8(1, 0); op("RETURN", 0xFF) }
            val conts = mutableListOf<Pair<Int, Int>>()
            entry("main", function("main", params = 1, continuations = conts) {
                // Traced with 1: ASYNC child gives 2, WITH_CONTEXT child(2) gives 4, the direct
                // call child(4) gives 8. Registers 3, 5 and 7 are returned as [2, 4, 8].
                op("ASYNC", 1).u16(child).u8(1, 0, 0); op("AWAIT_ASYNC", 2, 1); await(conts, 1, 3)
                op("WITH_CONTEXT").u16(2).u16(child).u8(1, 3, 4); await(conts, 2, 5)
                op("INVOKE_FUNCTION_SUSPEND", 6).u16(child).u8(1, 5); await(conts, 3, 7)
                // Nothing waits for the launched report, so its value is read from the queue
                // rather than from the return.
                op("LAUNCH").u16(report).u8(1, 7, 0)
                op("LIST_NEW", 8); listOf(3, 5, 7).forEach { op("LIST_ADD", 8, it) }; op("RETURN", 8)
            })
        }
        try {
            assertEquals(listOf(2, 4, 8), runBlocking { vm.executeSuspend(vm.bundle.entryPoints.getValue("main"), listOf(1)) })
            assertEquals(8, poll())
            // Only the WITH_CONTEXT body ran on the dispatcher its capability returned.
            assertEquals(listOf(false, true, false), synchronized(threads) { threads.map { it == "kbc-io" } })
            // Launches by function index, looked up by name since report is not an entry point.
            vm.launchFunction(vm.bundle.functions.indexOfFirst { it.name == "report" }, listOf(99))
            assertEquals(99, poll())
        } finally {
            io.close()
        }
    }

    @Test
    fun flowsEmitAndCollectUntilTheVmIsCancelled() {
        // These bracket the hang capability so the test can see it start and then be cancelled.
        val started = CompletableDeferred<Unit>()
        val stopped = CompletableDeferred<Unit>()
        val registry = CapabilityRegistry().register(1) { received.put(it[0]!!) }
            .registerSuspend(2) { started.complete(Unit); try { awaitCancellation() } finally { stopped.complete(Unit) } }
        val build: KtxBuilder.() -> Unit = {
            val collector = function("collector", params = 1) { op("CAPABILITY_CALL_VOID").u16(1).u8(1, 0); op("RETURN", 0xFF) }
            entry("collect", function("collect", params = 1) { op("FLOW_COLLECT", 0).u16(collector).u8(1); op("RETURN", 1) })
            entry("emit", function("emit", params = 2) { op("FLOW_EMIT", 0, 1); op("RETURN", 0xFF) })
            val conts = mutableListOf<Pair<Int, Int>>()
            entry("hang", function("hang", continuations = conts) { op("CAPABILITY_CALL_SUSPEND", 0).u16(2).u8(0); await(conts, 1, 1) })
        }
        val vm = vmOf(registry, build = build)
        val flow = MutableStateFlow<Any?>("a")
        // A StateFlow hands its current value to a new collector, so "a" arrives first.
        val job = vm.executeByName("collect", listOf(flow)) as Job
        assertEquals("a", poll())
        vm.executeByName("emit", listOf(flow, "b"))
        assertEquals("b", flow.value)
        assertEquals("b", poll())
        vm.launchFunction(vm.bundle.entryPoints.getValue("hang"))
        runBlocking { withTimeout(10_000) { started.await() } }
        // Cancelling the VM stops both the hanging call, whose finally completes stopped, and the
        // collect job.
        vm.cancel()
        runBlocking { withTimeout(10_000) { stopped.await() } }
        assertTrue(job.isCancelled)
        // Without a parent scope there is no coroutine engine.
        val plain = vmOf(registry, parentScope = null, build = build)
        // Through executeByName, the missing engine arrives as the cause of a KBCException;
        // launchFunction throws it directly.
        assertTrue(assertThrows(KBCException::class.java) { plain.executeByName("emit", listOf(flow, "c")) }.cause is KBCEngineNotAvailableException)
        assertThrows(KBCEngineNotAvailableException::class.java) { plain.launchFunction(0) }
    }
}
