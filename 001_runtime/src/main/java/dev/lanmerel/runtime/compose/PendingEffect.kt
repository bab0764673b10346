/*
 * Models pending Compose work as a closed set of immutable effect records, covering indexed effect
 * functions with key lists, flow collections, and capability or adapter calls. Records with equal
 * fields compare and hash equal, except ComposableConstruct, whose register array counts only by
 * reference.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.Flow

sealed class PendingEffect {
    data class Side(val effectFnIdx: Int) : PendingEffect()
    /**
     * Keys compare element by element through List equality, so two records with the same keys in
     * the same order are equal.
     */
    data class Launched(val effectFnIdx: Int, val keys: List<Any?>) : PendingEffect()
    data class Disposable(val effectFnIdx: Int, val keys: List<Any?>) : PendingEffect()
    data class FlowCollection<T>(val flow: Flow<T>, val state: MutableState<T>) : PendingEffect()
    data class ComposableCall(val capabilityId: Short, val args: List<Any?>) : PendingEffect()

    /** Adapter-typed constructed Composable, identified by [adapterId]. */
    data class AdapterCall(val adapterId: Short, val params: KBCParamSet) : PendingEffect()

    /** Adapter-typed constructed Composable that carries a register array.
     *  Equality and hashing use the identity of [regs], not its contents. */
    data class ComposableConstruct(
        val adapterId: Short,
        val params: KBCParamSet,
        val regs: Array<Any?>,
        val dst: Int,
    ) : PendingEffect() {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ComposableConstruct) return false
            return adapterId == other.adapterId &&
                params == other.params &&
                regs === other.regs && // identity, not deep equality
                dst == other.dst
        }

        override fun hashCode(): Int {
            var result = adapterId.toInt()
            result = HASH_PRIME * result + params.hashCode()
            // The identity hash matches the reference check in equals, so equal records always
            // produce equal hashes.
            result = HASH_PRIME * result + System.identityHashCode(regs)
            result = HASH_PRIME * result + dst
            return result
        }

        private companion object {
            const val HASH_PRIME = 31
        }
    }
}
