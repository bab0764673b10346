package dev.lanmerel.runtime.devtools

import dev.lanmerel.runtime.compose.KBCParamSet

private const val MAX_SUMMARY_ITEM = 32

/** Short description of capability arguments for dev events, e.g. `[42, "hi"]`. */
public fun summariseArgs(args: List<Any?>): String =
    args.joinToString(prefix = "[", postfix = "]") { summariseValue(it) }

/** Short description of a call's encoded params for dev events: `index=value` for every set slot. */
public fun KBCParamSet.toDebugSummary(): String =
    encodedParams.withIndex()
        .filter { it.value != null }
        .joinToString(prefix = "{", postfix = "}") { "${it.index}=${it.value}" }

private fun summariseValue(value: Any?): String = when (value) {
    null -> "null"
    is String -> "\"" + value.take(MAX_SUMMARY_ITEM) + (if (value.length > MAX_SUMMARY_ITEM) "…\"" else "\"")
    else -> value.toString().take(MAX_SUMMARY_ITEM)
}
