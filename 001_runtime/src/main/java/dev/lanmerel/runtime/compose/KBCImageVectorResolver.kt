package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Resolves fully-qualified `ImageVector` / `Icons` member names to actual
 * [ImageVector] instances. Returns `null` if the name is not a known
 * icon — matching [KBCDrawableResolver]'s `null`-on-miss contract.
 */
public fun interface KBCImageVectorResolver {
    /**
     * Takes the fully-qualified member name and returns null when nothing matches.
     */
    public fun resolve(fqName: String): ImageVector?
}
