package dev.lanmerel.runtime.compose

/**
 * Default drawable resolver used when the host does not opt into Android
 * resources. Returns `null` for every name.
 */
public object EmptyKBCDrawableResolver : KBCDrawableResolver {
    /**
     * Every drawable lookup misses, so callers always get null here.
     */
    override fun resolve(name: String): Int? = null
}
