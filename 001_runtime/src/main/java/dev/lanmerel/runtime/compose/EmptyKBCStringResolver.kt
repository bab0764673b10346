package dev.lanmerel.runtime.compose

/**
 * Default resolver used when the host app did not opt into Android resources.
 * Returns `null` for every name.
 */
public object EmptyKBCStringResolver : KBCStringResolver {
    /**
     * Every string lookup misses, so callers must handle null for every name.
     */
    override fun resolve(name: String): String? = null
}
