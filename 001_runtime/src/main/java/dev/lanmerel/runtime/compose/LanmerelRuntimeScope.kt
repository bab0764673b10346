package dev.lanmerel.runtime.compose

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.lifecycle.LanmerelVirtualViewModel

/**
 * Aggregated runtime context: the loaded bundle, its virtual view model and
 * the capability registry.
 */
public class LanmerelRuntimeScope(
    public val bundle: LanmerelBundle,
    public val viewModel: LanmerelVirtualViewModel,
    public val registry: CapabilityRegistry,
)
