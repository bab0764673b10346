package dev.lanmerel.runtime.compose

import dev.lanmerel.runtime.LanmerelException

/**
 * Thrown when the KBC bytecode references a constructor adapter id that is not registered.
 */
public class LanmerelMissingConstructorAdapterException(public val adapterId: Short) : LanmerelException(
    "No constructor adapter registered for id=0x${adapterId.toUShort().toString(16).uppercase()}. " +
        "Ensure registerGeneratedConstructors() was called at startup."
)
