/*
 * Wraps remember keys, so lists with equal elements in the same order give equal keys.
 */
package dev.lanmerel.runtime.compose

data class RememberKey(val keys: List<Any?>)
