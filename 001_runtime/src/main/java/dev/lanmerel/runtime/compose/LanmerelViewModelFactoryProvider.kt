package dev.lanmerel.runtime.compose

import androidx.lifecycle.ViewModelProvider
import dev.lanmerel.bytecode.LanmerelBundle

/**
 * Per-bundle factory used for `RESOLVE_VIEWMODEL` resolution.
 *
 * Implementations live in the host module.
 */
public fun interface LanmerelViewModelFactoryProvider {
    /**
     * @param bundle the bundle for which a factory is being requested.
     * @param extras the host's extras map.
     *
     * @return a [ViewModelProvider.Factory] for the bundle's view models.
     */
    public fun build(bundle: LanmerelBundle, extras: Map<String, Any?>): ViewModelProvider.Factory
}
