/*
 * Resolves names to drawable resource ids through a fixed map. The Builder collects entries, and
 * build copies them, so registering more names on the same Builder afterwards does not change a
 * resolver already built.
 */
package dev.lanmerel.runtime.compose

import androidx.annotation.DrawableRes

/**
 * Map-backed implementation of [KBCDrawableResolver]. Stores integer `R.drawable.X`
 * ids in an immutable lookup table.
 *
 * Unknown names resolve to `null`.
 */
public class MapBackedKBCDrawableResolver private constructor(
    private val entries: Map<String, Int>,
) : KBCDrawableResolver {

    override fun resolve(name: String): Int? = entries[name]

    public val size: Int get() = entries.size
    public val registeredNames: Set<String> get() = entries.keys

    public class Builder {
        private val entries: MutableMap<String, Int> = mutableMapOf()

        public fun register(name: String, @DrawableRes resourceId: Int): Builder = apply {
            entries[name] = resourceId
        }

        /**
         * putAll replaces any name already registered, so the last value given for a name wins.
         */
        public fun registerAll(map: Map<String, Int>): Builder = apply { entries.putAll(map) }

        public fun build(): MapBackedKBCDrawableResolver = MapBackedKBCDrawableResolver(entries.toMap())
    }
}
