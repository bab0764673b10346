package dev.lanmerel.runtime.compose

import dev.lanmerel.runtime.LanmerelException

/**
 * Thrown when [KBCConstructorRegistry.construct] is invoked for an adapter id whose
 * adapter is a [KBCComposableConstructorAdapter]. Composable factories must be dispatched
 * via [KBCConstructorRegistry.constructComposable] from within a Compose scope.
 */
public class LanmerelComposableConstructorMisuseException(
    public val adapterId: Short,
    public val adapterFqName: String,
) : LanmerelException(
    "Constructor adapter id=0x${adapterId.toUShort().toString(16).uppercase()} ($adapterFqName) is a " +
        "@Composable factory and cannot be dispatched via KBCConstructorRegistry.construct(). " +
        "The interpreter must route composable factories through KBCComposeEngine via " +
        "constructComposable() — check the CONSTRUCT_JVM opcode's isComposable() branch."
)
