package dev.lanmerel.runtime.capability

import androidx.compose.runtime.Composable
import dev.lanmerel.runtime.UnknownCapabilityException
import kotlinx.coroutines.flow.Flow

/**
 * A per-module registry that inherits from [parent].
 *
 * Capabilities registered on this registry take precedence; any id it does not know
 * is resolved through [parent].
 */
class ScopedCapabilityRegistry(private val parent: CapabilityRegistry) : CapabilityRegistry() {
    /**
     * Local registrations win; a miss falls through to parent, which may itself be scoped.
     */
    override fun invoke(id: Short, args: List<Any?>): Any? = try {
        super.invoke(id, args)
    } catch (_: UnknownCapabilityException) {
        parent.invoke(id, args)
    }

    override suspend fun invokeSuspend(id: Short, args: List<Any?>): Any? = try {
        super.invokeSuspend(id, args)
    } catch (_: UnknownCapabilityException) {
        parent.invokeSuspend(id, args)
    }

    override fun invokeFlow(id: Short, args: List<Any?>): Flow<Any?> = try {
        super.invokeFlow(id, args)
    } catch (_: UnknownCapabilityException) {
        parent.invokeFlow(id, args)
    }

    /**
     * Compose forbids try/catch around composable calls, so locality is checked up front.
     */
    @Composable
    override fun invokeComposable(id: Short, args: List<Any?>) {
        if (isRegisteredLocally(id)) super.invokeComposable(id, args)
        else parent.invokeComposable(id, args)
    }

    /** An id registered here or on the parent, as invocation resolves it. */
    override fun isRegistered(id: Short): Boolean = super.isRegistered(id) || parent.isRegistered(id)

    /**
     * Looks at this registry's own composable map only, never the parent's.
     */
    private fun isRegisteredLocally(id: Short): Boolean =
        composableCapabilities.containsKey(id)
}
