package dev.lanmerel.runtime.capability

import androidx.compose.runtime.Composable
import dev.lanmerel.bytecode.CapabilityManifest
import dev.lanmerel.runtime.MissingCapabilityError
import dev.lanmerel.runtime.UnknownCapabilityException
import dev.lanmerel.runtime.toMissingError
import kotlinx.coroutines.flow.Flow

/**
 * The registry the host app implements to satisfy bytecode requirements.
 * Accepts registrations, invokes capabilities by id, and validates a manifest against
 * what has been registered.
 *
 * Unknown ids throw [UnknownCapabilityException] from every invoke method.
 */
open class CapabilityRegistry {

    /**
     * Each invocation kind has its own map, so one id may be registered once per kind, and a
     * lookup in one map never sees the others.
     */
    private val syncCapabilities = mutableMapOf<Short, (List<Any?>) -> Any?>()

    private val suspendCapabilities = mutableMapOf<Short, suspend (List<Any?>) -> Any?>()

    private val flowCapabilities = mutableMapOf<Short, (List<Any?>) -> Flow<Any?>>()

    internal val composableCapabilities =
        mutableMapOf<Short, @Composable (List<Any?>) -> Unit>()

    /**
     * Re-registering an id of the same kind replaces the earlier function; returning this lets
     * registrations chain.
     */
    fun register(id: Short, fn: (List<Any?>) -> Any?): CapabilityRegistry {
        syncCapabilities[id] = fn
        return this
    }

    fun registerSuspend(id: Short, fn: suspend (List<Any?>) -> Any?): CapabilityRegistry {
        suspendCapabilities[id] = fn
        return this
    }

    fun registerFlow(id: Short, fn: (List<Any?>) -> Flow<Any?>): CapabilityRegistry {
        flowCapabilities[id] = fn
        return this
    }

    fun registerComposable(id: Short, fn: @Composable (List<Any?>) -> Unit): CapabilityRegistry {
        composableCapabilities[id] = fn
        return this
    }

    /**
     * Only the sync map is consulted, so an id registered solely as suspend, flow or composable
     * still throws here.
     */
    internal open fun invoke(id: Short, args: List<Any?>): Any? {
        val fn = syncCapabilities[id] ?: throw UnknownCapabilityException(id)
        return fn(args)
    }

    internal open suspend fun invokeSuspend(id: Short, args: List<Any?>): Any? {
        val fn = suspendCapabilities[id] ?: throw UnknownCapabilityException(id)
        return fn(args)
    }

    internal open fun invokeFlow(id: Short, args: List<Any?>): Flow<Any?> {
        val fn = flowCapabilities[id] ?: throw UnknownCapabilityException(id)
        return fn(args)
    }

    @Composable
    internal open fun invokeComposable(id: Short, args: List<Any?>) {
        val fn = composableCapabilities[id] ?: throw UnknownCapabilityException(id)
        fn(args)
    }

    /**
     * Returns an empty list when every requirement is met; errors keep the manifest's order, one
     * per unmet requirement.
     */
    fun validateManifest(manifest: CapabilityManifest): List<MissingCapabilityError> =
        manifest.requirements
            .filter {
                // A registration of any of the four kinds (on a scoped registry, also its
                // parent's) satisfies a requirement, as do runtime-reserved ids.
                !isRegistered(it.id) && !isRuntimeProvided(it.id)
            }
            .map { it.toMissingError() }

    // Ids served by the runtime itself never need a host registration.
    private fun isRuntimeProvided(id: Short): Boolean = id in VM_STATE_RESERVED_IDS

    /**
     * Runtime-reserved ids appear only if the host also registered them.
     */
    fun registeredIds(): Set<Short> = buildSet {
        addAll(syncCapabilities.keys)
        addAll(suspendCapabilities.keys)
        addAll(flowCapabilities.keys)
        addAll(composableCapabilities.keys)
    }

    open fun isRegistered(id: Short): Boolean =
        syncCapabilities.containsKey(id) ||
            suspendCapabilities.containsKey(id) ||
            flowCapabilities.containsKey(id) ||
            composableCapabilities.containsKey(id)

    private companion object {
        /** Capability ids reserved for VM state, provided by the runtime. */
        val VM_STATE_RESERVED_IDS: Set<Short> = setOf(
            0x0A00.toShort(),
            0x0A01.toShort(),
            0x0A02.toShort(),
            0x0A03.toShort()
        )
    }
}
