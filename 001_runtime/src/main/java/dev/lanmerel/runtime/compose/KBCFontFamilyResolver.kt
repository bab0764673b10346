package dev.lanmerel.runtime.compose

import androidx.compose.ui.text.font.FontFamily

/**
 * Resolves font family names to [FontFamily] objects.
 */
public fun interface KBCFontFamilyResolver {
    /**
     * Null means the name matches no known font family.
     */
    public fun resolve(name: String): FontFamily?
}
