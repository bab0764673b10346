/*
 * Maps fully-qualified names to prebuilt ImageVector values for lookup by exact string match. The
 * Builder gathers entries, with a repeated name overwriting its earlier vector, and build copies
 * them into a resolver that stays fixed.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Map-backed implementation of [KBCImageVectorResolver]. Stores pre-built
 * [ImageVector]s keyed by fully-qualified names.
 *
 * Unknown names resolve to `null`.
 */
public class MapBackedKBCImageVectorResolver private constructor(
    private val entries: Map<String, ImageVector>,
) : KBCImageVectorResolver {

    override fun resolve(fqName: String): ImageVector? = entries[fqName]

    public val size: Int get() = entries.size
    /**
     * These are the exact keys resolve accepts; a name missing from this set resolves to null.
     */
    public val registeredFqNames: Set<String> get() = entries.keys

    public class Builder {
        private val entries: MutableMap<String, ImageVector> = mutableMapOf()

        public fun register(fqName: String, vector: ImageVector): Builder = apply {
            entries[fqName] = vector
        }

        public fun registerAll(map: Map<String, ImageVector>): Builder = apply { entries.putAll(map) }

        public fun build(): MapBackedKBCImageVectorResolver =
            MapBackedKBCImageVectorResolver(entries.toMap())
    }
}
