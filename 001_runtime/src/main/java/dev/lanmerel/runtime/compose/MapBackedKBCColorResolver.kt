package dev.lanmerel.runtime.compose

import androidx.compose.ui.graphics.Color

/**
 * Map-backed implementation of [KBCColorResolver]. Each name maps to a provider lambda that is
 * invoked on every lookup.
 *
 * Unknown names resolve to `null`.
 */
public class MapBackedKBCColorResolver private constructor(
    private val providers: Map<String, () -> Color>,
) : KBCColorResolver {

    /**
     * The provider runs on every lookup, so colors are not cached and may differ between calls.
     */
    override fun resolve(name: String): Color? = providers[name]?.invoke()

    public val size: Int get() = providers.size
    public val registeredNames: Set<String> get() = providers.keys

    public class Builder {
        private val providers: MutableMap<String, () -> Color> = mutableMapOf()

        public fun register(name: String, provider: () -> Color): Builder = apply {
            // Registering an existing name replaces its earlier provider.
            providers[name] = provider
        }

        /**
         * toMap copies, so registering after build does not change this resolver.
         */
        public fun build(): MapBackedKBCColorResolver = MapBackedKBCColorResolver(providers.toMap())
    }
}
