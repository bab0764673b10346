package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/** Item content slot that runs function [fnIdx] with the item as its only capture. */
internal class KBCParamSetItemContentSlot(
    private val engine: KBCComposeEngine,
    private val fnIdx: Int
) {
    @Composable operator fun invoke(item: Any?) {
        // A null item still yields a one-element list, keeping index zero present.
        engine.executeContentScope(fnIdx, listOf(item))
    }
}
