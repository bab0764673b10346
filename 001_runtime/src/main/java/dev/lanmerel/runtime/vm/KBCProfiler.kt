package dev.lanmerel.runtime.vm

import java.util.concurrent.atomic.AtomicIntegerArray

/** Counts calls per function; reports the one call at which a function reaches [threshold]. */
internal class KBCProfiler(functionCount: Int, private val threshold: Int) {
    private val counts = AtomicIntegerArray(functionCount)

    /** True exactly once per function: on the call that brings its count to [threshold]. */
    fun recordCall(index: Int): Boolean = counts.incrementAndGet(index) == threshold

    fun reset() {
        for (i in 0 until counts.length()) counts.set(i, 0)
    }
}
