package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.Color

/** Resolves named Compose colors embedded in KBC at build time. */
public interface KBCColorResolver {
    /** Returns the [Color] for [name], or `null` when the bundle references an unregistered color. */
    public fun resolve(name: String): Color?
}
