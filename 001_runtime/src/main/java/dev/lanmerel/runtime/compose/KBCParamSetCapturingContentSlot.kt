package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/** Content slot that runs function [fnIdx] in a content scope with the given captures. */
internal class KBCParamSetCapturingContentSlot(
    private val engine: KBCComposeEngine,
    private val fnIdx: Int,
    private val captures: List<Any?>
) {
    @Composable operator fun invoke() {
        // Every call hands the engine this same captures list.
        engine.executeContentScope(fnIdx, captures)
    }
}
