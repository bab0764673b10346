package dev.lanmerel.runtime.vm

/**
 * Token holding a dispatcher capability id, the target function index and
 * its arguments for a context switch.
 */
public data class WithContextToken(
    val dispatcherCapId: Short,
    val fnIdx: Int,
    val args: List<Any?>,
)
