@file:JvmName("LanmerelEntryPointModuleKt")

package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.lanmerel.annotations.LanmerelInternalApi

/**
 * Provider of compiled entry points, discovered through ServiceLoader by
 * [LanmerelEntryPointRegistry].
 */
public interface LanmerelEntryPointModule {
    /** Map from entry-point simple name to its [EntryPoint] record. */
    public fun entryPoints(): Map<String, EntryPoint>
}

/**
 * Factory for a single [EntryPoint] record.
 *
 * Annotated [LanmerelInternalApi] — never call this from user-authored code.
 */
@LanmerelInternalApi
public fun entryPoint(
    qualifiedName: String,
    invoker: @Composable (Modifier) -> Unit,
): EntryPoint = EntryPoint(qualifiedName, invoker)
