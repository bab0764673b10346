package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/** Content slot that runs function [fnIdx] in a content scope with the engine's default captures. */
internal class KBCParamSetContentSlot(private val engine: KBCComposeEngine, private val fnIdx: Int) {
    /**
     * Passes no capture list, so the engine's default captures apply.
     */
    @Composable operator fun invoke() {
        engine.executeContentScope(fnIdx)
    }
}
