package dev.lanmerel.runtime

import android.content.Context
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.bundle.LanmerelBundleLoadException
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCModifierCodec

/**
 * The runtime a host sets up once at start-up with [initialize]: its config, the registries the
 * host's capabilities and generated `registerGeneratedAdapters()` / `registerGeneratedConstructors()`
 * fill, and the bundle parser. `LanmerelScreen` reads it through [get].
 */
public class LanmerelRuntime(
    context: Context,
    public val config: LanmerelConfig = LanmerelConfig.default(),
) {
    public val context: Context = context.applicationContext ?: context
    public val capabilityRegistry: CapabilityRegistry = CapabilityRegistry()
    public val adapterRegistry: KBCAdapterRegistry = KBCAdapterRegistry()
    public val constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry()

    /** Parses `.ktx` bytes; anything that is not a whole valid bundle throws [LanmerelBundleLoadException]. */
    public fun parseBundle(bytes: ByteArray): LanmerelBundle = try {
        LanmerelBundle.read(bytes).also { if (it.modifierTable.isNotEmpty()) KBCModifierCodec.decodeAll(it.modifierTable) }
    } catch (e: Exception) {
        throw LanmerelBundleLoadException("Invalid .ktx bundle: ${e.message}", e)
    }

    public companion object {
        @Volatile
        private var current: LanmerelRuntime? = null

        /** Sets up the runtime `LanmerelScreen` uses; a later call replaces it. */
        public fun initialize(context: Context, config: LanmerelConfig = LanmerelConfig.default()): LanmerelRuntime =
            LanmerelRuntime(context, config).also { current = it }

        public fun get(): LanmerelRuntime = current
            ?: throw LanmerelException("LanmerelRuntime.initialize(context) must be called at start-up")
    }
}
