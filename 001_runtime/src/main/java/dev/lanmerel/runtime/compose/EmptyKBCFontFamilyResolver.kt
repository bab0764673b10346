package dev.lanmerel.runtime.compose

import androidx.compose.ui.text.font.FontFamily

/**
 * Default `FontFamily` resolver used when the host does not opt into named Compose
 * font families. Returns `null` for every name.
 */
public object EmptyKBCFontFamilyResolver : KBCFontFamilyResolver {
    /**
     * Every font family lookup misses, so callers must handle null.
     */
    override fun resolve(name: String): FontFamily? = null
}
