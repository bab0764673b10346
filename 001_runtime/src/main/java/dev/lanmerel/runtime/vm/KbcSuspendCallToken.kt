package dev.lanmerel.runtime.vm

/**
 * A pending suspend call: the index of the function to call and its arguments.
 */
data class KbcSuspendCallToken(
    /** Function index of the callee. */
    val fnIdx: Int,
    /** The arguments for the call. */
    val args: List<Any?>,
)
