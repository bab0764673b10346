package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/** Item content slot that runs function [fnIdx] with the given captures followed by the item. */
internal class KBCParamSetCapturingItemContentSlot(
    private val engine: KBCComposeEngine,
    private val fnIdx: Int,
    private val captures: List<Any?>
) {
    @Composable operator fun invoke(item: Any?) {
        // Static type Any? appends even a collection item as one last element.
        engine.executeContentScope(fnIdx, captures + item)
    }
}
