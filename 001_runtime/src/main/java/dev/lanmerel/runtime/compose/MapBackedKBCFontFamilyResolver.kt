/*
 * Resolves names to ready-made FontFamily values from a fixed map. Registrations collect in the
 * Builder, where a repeated name keeps only its last family, and build snapshots the map into the
 * resolver.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.ui.text.font.FontFamily

/**
 * Map-backed implementation of [KBCFontFamilyResolver]. Stores pre-built [FontFamily]
 * values keyed by name.
 *
 * Unknown names resolve to `null`.
 */
public class MapBackedKBCFontFamilyResolver private constructor(
    private val entries: Map<String, FontFamily>,
) : KBCFontFamilyResolver {

    override fun resolve(name: String): FontFamily? = entries[name]

    public val size: Int get() = entries.size
    public val registeredNames: Set<String> get() = entries.keys

    public class Builder {
        private val entries: MutableMap<String, FontFamily> = mutableMapOf()

        public fun register(name: String, family: FontFamily): Builder = apply {
            entries[name] = family
        }

        public fun registerAll(map: Map<String, FontFamily>): Builder = apply { entries.putAll(map) }

        /**
         * toMap copies the entries, so later register or registerAll calls on this Builder leave
         * this resolver unchanged.
         */
        public fun build(): MapBackedKBCFontFamilyResolver =
            MapBackedKBCFontFamilyResolver(entries.toMap())
    }
}
