package dev.lanmerel.runtime.compose

/**
 * Provider of compiled entry points, discovered through ServiceLoader by
 * [LanmerelEntryPointRegistry].
 */
public interface LanmerelEntryPointModule {
    /** Map from entry-point simple name to its [EntryPoint] record. */
    public fun entryPoints(): Map<String, EntryPoint>
}
