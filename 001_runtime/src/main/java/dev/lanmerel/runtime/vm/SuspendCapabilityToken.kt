package dev.lanmerel.runtime.vm

/**
 * Token holding a capability id and the arguments for a suspend-style
 * capability call.
 */
public data class SuspendCapabilityToken(
    val capId: Short,
    val args: List<Any?>,
)
