/*
 * Marks the view model lookup as usable only inside compiled bundles; any direct call from host
 * code throws.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

@Composable
public inline fun <reified T : Any> lanmerelViewModel(): T {
    throw UnsupportedOperationException(
        "lanmerelViewModel<T>() is a LanmerelBC compiler intrinsic that lowers to " +
            "RESOLVE_VIEWMODEL inside a compiled @LanmerelComposable bundle. It cannot be " +
            "invoked as ordinary host Kotlin.",
    )
}
