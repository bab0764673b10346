package dev.lanmerel.runtime.compose

import dev.lanmerel.runtime.LanmerelException

/**
 * Thrown when the KBC bytecode references a composable adapter id that is not registered.
 */
public class LanmerelMissingAdapterException(public val adapterId: Short) : LanmerelException(
    "No composable adapter registered for id=0x${adapterId.toUShort().toString(16).uppercase()}. " +
        "Ensure registerGeneratedAdapters() was called at startup."
)
