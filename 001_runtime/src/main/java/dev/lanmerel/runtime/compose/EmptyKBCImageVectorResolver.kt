package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Default `ImageVector` resolver used when the host does not opt into named Compose image vectors.
 * Returns `null` for every name.
 */
public object EmptyKBCImageVectorResolver : KBCImageVectorResolver {
    /**
     * Lookups take a fully qualified name here, and every one misses.
     */
    override fun resolve(fqName: String): ImageVector? = null
}
