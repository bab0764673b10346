package dev.lanmerel.runtime.compose

/**
 * Resolves string resource names.
 *
 * Returns `null` if the name is not backed by a string resource.
 */
public fun interface KBCStringResolver {
    /**
     * Returns the resolved text, or null when no resource matches the name.
     */
    public fun resolve(name: String): String?
}
