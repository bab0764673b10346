package dev.lanmerel.runtime.compose

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.bundle.LanmerelBundleLoadException

/**
 * Loading lifecycle for a [dev.lanmerel.bytecode.LanmerelBundle] resolved from a
 * [dev.lanmerel.runtime.bundle.LanmerelBundleSource].
 */
sealed interface BundleLoadState {

    /**
     * The bundle is being fetched.
     */
    data object Loading : BundleLoadState

    /**
     * The bundle resolved and decoded successfully. The nested [bundle] is ready
     * to use.
     */
    data class Loaded(val bundle: LanmerelBundle) : BundleLoadState

    /**
     * The fetch or decode failed.
     *
     * The nested [error] is the host-facing exception produced by the bundle
     * source.
     */
    data class Error(val error: LanmerelBundleLoadException) : BundleLoadState
}
