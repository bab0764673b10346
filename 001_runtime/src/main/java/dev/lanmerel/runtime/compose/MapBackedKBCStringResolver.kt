/*
 * Maps names to string resource ids and turns a found id into text through the application
 * context. The Builder keeps that context and a mutable table, and build copies the table into a
 * fixed resolver.
 */
package dev.lanmerel.runtime.compose

import android.content.Context
import androidx.annotation.StringRes

/**
 * Map-backed implementation of [KBCStringResolver]. Host-provided table of name→res-id
 * entries; [resolve] looks up the id and delegates to [Context.getString].
 *
 * Unknown names resolve to `null`.
 */
public class MapBackedKBCStringResolver private constructor(
    private val context: Context,
    private val entries: Map<String, Int>,
) : KBCStringResolver {

    override fun resolve(name: String): String? {
        // An unknown name returns null here without touching the context.
        val resId = entries[name] ?: return null
        // The text is read from resources on every call rather than stored.
        return context.getString(resId)
    }

    public val size: Int get() = entries.size
    public val registeredNames: Set<String> get() = entries.keys

    public class Builder(context: Context) {
        /**
         * Only the application context is kept, so a resolver built from an Activity does not hold
         * on to that Activity.
         */
        private val appContext = context.applicationContext
        private val entries: MutableMap<String, Int> = mutableMapOf()

        public fun register(name: String, @StringRes resourceId: Int): Builder = apply {
            entries[name] = resourceId
        }

        public fun registerAll(map: Map<String, Int>): Builder = apply { entries.putAll(map) }

        public fun build(): MapBackedKBCStringResolver =
            MapBackedKBCStringResolver(appContext, entries.toMap())
    }
}
