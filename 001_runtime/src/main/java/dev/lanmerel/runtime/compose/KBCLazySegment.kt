package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable

/**
 * A single segment of a lazy list — either a single item or a batch of items.
 */
sealed class KBCLazySegment {
    /** One composable item. */
    class Item(val content: @Composable () -> Unit) : KBCLazySegment()

    /**
     * A batch of [items], each rendered by [itemContent].
     */
    class Items(
        val items: List<Any>,
        val itemContent: @Composable (Any) -> Unit,
    ) : KBCLazySegment()
}
