package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.lanmerel.annotations.LanmerelInternalApi

/**
 * Opaque Compose entry handle bound to a bundle's `entry` FQN (e.g.
 * `"com.app.CounterScreen"`).
 *
 * Pass the handle to a host-side Compose tree without exposing the bundle-loaded
 * content class itself. The handle is value-equal by FQN.
 */
public class EntryPoint @LanmerelInternalApi public constructor(
    /** Fully qualified name of the entry composable, e.g. `"com.app.CounterScreen"`. */
    public val qualifiedName: String,
    @LanmerelInternalApi public val invoker: @Composable (modifier: Modifier) -> Unit,
) {
    /**
     * Equality ignores invoker, so two handles with the same FQN but different lambdas compare
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        other is EntryPoint && other.qualifiedName == qualifiedName

    /**
     * Hashes only qualifiedName to stay consistent with equals.
     */
    override fun hashCode(): Int = qualifiedName.hashCode()

    override fun toString(): String = "EntryPoint($qualifiedName)"
}
