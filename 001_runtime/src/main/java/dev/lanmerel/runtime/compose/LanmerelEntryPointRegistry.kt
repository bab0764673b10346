package dev.lanmerel.runtime.compose

import android.util.Log
import dev.lanmerel.annotations.LanmerelInternalApi
import java.util.LinkedHashMap
import java.util.ServiceConfigurationError
import java.util.ServiceLoader

/**
 * Singleton over every compiled entry point, keyed by simple name.
 * Populated from the [LanmerelEntryPointModule] implementations found by
 * ServiceLoader. Tests may call [installForTesting] to override the
 * registry directly.
 */
public object LanmerelEntryPointRegistry {

    /** Currently-installed registry. */
    @Volatile
    private var registrations: Map<String, EntryPoint> = loadFromServiceLoader()

    /**
     * Resolve [name] to its compiled entry-point record, or null if no
     * entry point with that simple name is registered.
     */
    public fun resolve(name: String): EntryPoint? = registrations[name]

    /** Convenience predicate — true iff [name] has a registered entry. */
    public fun contains(name: String): Boolean = name in registrations

    /** Diagnostic snapshot — every entry point registered by the loader. */
    public fun names(): Set<String> = registrations.keys

    /**
     * Seed the registry from [entries], or reload it from ServiceLoader
     * when [entries] is null.
     */
    @LanmerelInternalApi
    public fun installForTesting(entries: Map<String, EntryPoint>?) {
        // The whole map is swapped in one volatile write, so readers see the old map or the new
        // one, never a half-built one.
        registrations = entries ?: loadFromServiceLoader()
    }

    private fun loadFromServiceLoader(): Map<String, EntryPoint> {
        // Providers are looked up through the interface's own class loader and must be visible to
        // it.
        val loader = ServiceLoader.load(
            LanmerelEntryPointModule::class.java,
            LanmerelEntryPointModule::class.java.classLoader,
        )
        val merged = LinkedHashMap<String, EntryPoint>()
        val iterator = loader.iterator()
        while (iterator.hasNext()) {
            // Broken provider entries are logged and skipped.
            val module = nextModuleOrNull(iterator) ?: continue
            mergeModule(module, merged)
        }
        // Publishes a copy in discovery order, detached from the working map.
        return merged.toMap()
    }

    private fun nextModuleOrNull(iterator: Iterator<LanmerelEntryPointModule>): LanmerelEntryPointModule? =
        try {
            iterator.next()
        } catch (err: ServiceConfigurationError) {
            Log.e(
                TAG,
                "ServiceLoader rejected a LanmerelEntryPointModule entry",
                err,
            )
            null
        } catch (err: Throwable) {
            Log.e(
                TAG,
                "Unexpected error instantiating LanmerelEntryPointModule",
                err,
            )
            null
        }

    private fun mergeModule(
        module: LanmerelEntryPointModule,
        merged: LinkedHashMap<String, EntryPoint>,
    ) {
        // A module whose entryPoints() throws adds nothing, and the other modules still merge.
        val entries = runCatching { module.entryPoints() }
            .onFailure { err ->
                Log.e(
                    TAG,
                    "${module::class.java.name}.entryPoints() threw",
                    err,
                )
            }
            .getOrNull() ?: return
        for ((name, ep) in entries) {
            // The first entry seen wins. For example, if modules A and B both define "Home", A's
            // entry is kept. The same simple name with the same qualified name is ignored
            // silently, and only a differing qualified name is logged.
            val prev = merged.putIfAbsent(name, ep)
            if (prev != null && prev.qualifiedName != ep.qualifiedName) {
                Log.e(
                    TAG,
                    "Duplicate @LanmerelEntryPoint simple name '$name'. " +
                        "First-seen: ${prev.qualifiedName}; " +
                        "rejected duplicate: ${ep.qualifiedName}. " +
                        "Simple names must be unique across the " +
                        "entire app — KBC bundle entry-point dispatch " +
                        "is keyed by simple name. Rename one of the " +
                        "two functions, or expose the divergent screen " +
                        "via the explicit-trailing-lambda " +
                        "LanmerelScreen overload."
                )
            }
        }
    }

    private const val TAG: String = "LanmerelEntryPoints"
}
