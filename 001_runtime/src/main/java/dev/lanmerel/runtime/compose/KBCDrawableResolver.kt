package dev.lanmerel.runtime.compose

import androidx.annotation.DrawableRes

/**
 * Resolves drawable names to Android drawable resource IDs.
 * Returns `null` if the name is not backed by a drawable resource.
 */
public fun interface KBCDrawableResolver {
    /**
     * A non-null result is a drawable resource id, and null means no match.
     */
    @DrawableRes
    public fun resolve(name: String): Int?
}
