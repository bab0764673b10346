package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/**
 * Compose-aware constructor registry.
 *
 * Entries here may be either regular [KBCConstructorAdapter]s or
 * [KBCComposableConstructorAdapter]s. Regular adapters can be called from
 * anywhere via [construct]; composable adapters must be dispatched via
 * [constructComposable] from within a composition context.
 */
public open class KBCConstructorRegistry {

    /**
     * Keyed by the signed Short id, with one adapter per id whichever kind it is.
     */
    private val adapters = mutableMapOf<Short, KBCConstructorAdapterBase>()

    public fun register(adapter: KBCConstructorAdapter) {
        registerBase(adapter)
    }

    public fun register(adapter: KBCComposableConstructorAdapter) {
        registerBase(adapter)
    }

    private fun registerBase(adapter: KBCConstructorAdapterBase) {
        // A repeated id fails with IllegalArgumentException, so the first adapter for an id is
        // never replaced. The message prints the id as unsigned hex, so id -1 shows as 0xffff.
        require(!adapters.containsKey(adapter.id)) {
            "Constructor adapter already registered for id=0x${adapter.id.toUShort().toString(HEX_RADIX)}: ${adapter.fqName}"
        }
        adapters[adapter.id] = adapter
    }

    /**
     * Construct a non-composable target. If [adapterId] refers to a
     * composable factory, throws [LanmerelComposableConstructorMisuseException]
     * — the interpreter is expected to route composable factories
     * through [KBCComposeEngine] via [constructComposable] instead.
     */
    public open fun construct(adapterId: Short, params: KBCParamSet): Any? {
        val adapter = adapters[adapterId]
            ?: throw LanmerelMissingConstructorAdapterException(adapterId)
        return when (adapter) {
            is KBCConstructorAdapter -> adapter.construct(params)
            is KBCComposableConstructorAdapter ->
                throw LanmerelComposableConstructorMisuseException(adapterId, adapter.fqName)
        }
    }

    /**
     * Dispatch an adapter that may or may not be `@Composable`. Use this
     * overload from within a Compose scope (e.g. the opcode dispatcher).
     */
    @Composable
    public fun constructComposable(adapterId: Short, params: KBCParamSet): Any? {
        val adapter = adapters[adapterId]
            ?: throw LanmerelMissingConstructorAdapterException(adapterId)
        // Both kinds are callable here because this function is itself @Composable.
        return when (adapter) {
            is KBCConstructorAdapter -> adapter.construct(params)
            is KBCComposableConstructorAdapter -> adapter.construct(params)
        }
    }

    public fun has(adapterId: Short): Boolean = adapters.containsKey(adapterId)

    /**
     * False both for regular adapters and for unknown ids, so use has() to tell them apart.
     */
    public fun isComposable(adapterId: Short): Boolean =
        adapters[adapterId] is KBCComposableConstructorAdapter

    public fun size(): Int = adapters.size

    /**
     * A copy, so later registrations do not change a set already returned.
     */
    public fun registeredIds(): Set<Short> = adapters.keys.toSet()

    private companion object {
        const val HEX_RADIX = 16
    }
}
