/*
 * Defines a host-side placeholder for a compiler intrinsic, and any direct call to it fails at
 * runtime.
 */
package dev.lanmerel.runtime.compose

fun themeColor(name: String): Long {
    // Always throws, so this function never returns a color value.
    throw UnsupportedOperationException(
        "themeColor(\"$name\") is a LanmerelBC compiler intrinsic that collapses to a " +
            "KBCValue.ColorResource / modifier ColorRef inside a compiled @LanmerelComposable bundle. " +
            "It cannot be invoked as ordinary host Kotlin; register the name against " +
            "LanmerelConfig.colorResolver instead.",
    )
}
