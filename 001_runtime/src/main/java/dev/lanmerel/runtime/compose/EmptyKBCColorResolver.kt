package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.Color

/** Default color resolver that treats every name as unresolved. */
public object EmptyKBCColorResolver : KBCColorResolver {
    /**
     * Every color lookup misses, so callers must handle null for every name.
     */
    override fun resolve(name: String): Color? = null
}
