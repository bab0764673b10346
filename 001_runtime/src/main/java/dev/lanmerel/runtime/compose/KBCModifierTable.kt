package dev.lanmerel.runtime.compose

import androidx.compose.ui.Modifier
import dev.lanmerel.runtime.vm.LanmerelVM

public class KBCModifierTable(private val descriptors: List<KBCModifierDescriptor>) {

    /**
     * One cache slot per descriptor, filled only for descriptors without dynamic ops.
     */
    private val resolved = arrayOfNulls<Modifier>(descriptors.size)

    public companion object {
        // Holds a single descriptor with no ops, so only index 0 is in range.
        public fun empty(): KBCModifierTable =
            KBCModifierTable(listOf(KBCModifierDescriptor(emptyList())))
    }

    /**
     * Dispatch a modifier descriptor index to a Compose [Modifier].
     * Descriptors without dynamic ops are cached.
     *
     * @param vm The owning LanmerelVM — launches the functions of clickable ops.
     * @param regs The current interpreter register file, used by descriptors
     *   with dynamic ops.
     */
    public fun get(index: Int, vm: LanmerelVM, regs: Array<Any?>? = null): Modifier {
        // Out-of-range indices, negatives included, give the plain Modifier instead of throwing.
        if (index !in descriptors.indices) return Modifier
        val desc = descriptors[index]
        // Dynamic descriptors are rebuilt on every call because they read regs and captures, and a
        // cached result would keep the first register values.
        return if (desc.hasDynamicOps()) {
            desc.toModifier(
                { fnIdx, captures ->
                    vm.launchFunction(fnIdx, captures)
                },
                regs,
                vm.colorResolver,
            )
        } else {
            resolved[index]?.let { return it }
            // The cached path passes no regs and drops captures, so its result depends only on the
            // descriptor.
            desc.toModifier({ fnIdx, _ ->
                vm.launchFunction(fnIdx)
            }).also {
                resolved[index] = it
            }
        }
    }

    public val size: Int get() = descriptors.size

    /** Returns the raw descriptor at [index], or null if out of range. */
    public fun descriptorAt(index: Int): KBCModifierDescriptor? = descriptors.getOrNull(index)

    /**
     * Returns the weight factor contained in the descriptor at [index] if it holds a
     * `Weight` op, otherwise null.
     */
    public fun getWeightOrNull(index: Int): Float? {
        if (index !in descriptors.indices) return null
        for (op in descriptors[index].ops) {
            // If several Weight ops are present, the first one wins.
            if (op is KBCModifierOp.Weight) return op.weight
        }
        return null
    }

    /**
     * Invalidates the modifiers cached by [get].
     */
    public fun clearCache() {
        // The array keeps its size, and the next get rebuilds each static entry.
        for (i in resolved.indices) resolved[i] = null
    }
}
