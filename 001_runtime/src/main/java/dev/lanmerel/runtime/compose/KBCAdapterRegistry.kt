package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable
import dev.lanmerel.runtime.LanmerelException

/**
 * Registry of adapted @Composable wrappers, keyed by adapter id.
 * Open so tests can supply hand-written fakes.
 */
public open class KBCAdapterRegistry {

    /**
     * mutableMapOf keeps insertion order, so registeredIds lists ids in registration order.
     */
    private val adapters = mutableMapOf<Short, KBCComposableAdapter>()

    /** Register an adapter by id. Throws if a duplicate id is registered. */
    public fun register(adapter: KBCComposableAdapter) {
        // A duplicate id throws IllegalArgumentException instead of replacing the first adapter;
        // the id prints as unsigned hex, e.g. -1 becomes ffff.
        require(adapter.id !in adapters) {
            "Composable adapter already registered for id=0x${adapter.id.toUShort().toString(16)}: ${adapter.fqName}"
        }
        adapters[adapter.id] = adapter
    }

    /** Invoke the adapter registered under [adapterId] with the given params. */
    @Composable
    public open operator fun invoke(adapterId: Short, params: KBCParamSet) {
        // An unknown id throws rather than silently rendering nothing.
        val adapter = adapters[adapterId]
            ?: throw LanmerelMissingAdapterException(adapterId)
        adapter.invoke(params)
    }

    /**
     * Non-Compose invocation path. The default implementation throws
     * [LanmerelException]; test registries override it.
     */
    public open fun recordTestInvocation(adapterId: Short, params: KBCParamSet) {
        // Always throws in this class; only subclasses overriding this method can record calls
        // outside Compose.
        throw LanmerelException(
            "COMPOSABLE_CALL executed outside Compose context. " +
            "adapterId=0x${adapterId.toUShort().toString(16).uppercase()}. " +
            "Attach a KBCComposeEngine via LanmerelVMRenderer or use FakeAdapterRegistry from lanmerel-test for JVM unit tests.",
        )
    }

    /** True if any adapter is registered under [adapterId]. Used by tests and diagnostics. */
    public fun has(adapterId: Short): Boolean = adapterId in adapters

    /** Number of registered adapters. */
    public fun size(): Int = adapters.size

    /** Snapshot of registered ids. */
    public fun registeredIds(): Set<Short> = adapters.keys.toSet()
}
