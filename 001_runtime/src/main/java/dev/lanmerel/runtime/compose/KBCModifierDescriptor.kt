/*
 * Builds a Compose Modifier from a bundle's modifier descriptor by folding its ops left to right,
 * with each op appending one modifier to the chain, so op order decides layout and draw order.
 * Some ops read runtime inputs: the register array supplies padding values and click captures, the
 * color resolver supplies named colors, and the scroll state backs scroll ops. When such an input
 * is absent, those ops leave the chain unchanged, except that scroll ops fall back to a fresh
 * state. The two predicates report whether a descriptor has scroll ops or reads registers or
 * resolved colors.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

/** One entry of a bundle's modifier table: ops folded in order by [toModifier]. */
public data class KBCModifierDescriptor(val ops: List<KBCModifierOp>)

/**
 * The fold starts from the empty Modifier. For example, ops [PaddingAll(8), Background] give
 * padding(8.dp).background(...), so the background paints inside the 8 dp inset. Swapping the ops
 * would paint under the padding too.
 */
@JvmOverloads
fun KBCModifierDescriptor.toModifier(
    onClickDispatcher: ((Int, List<Any?>) -> Unit)? = null,
    regs: Array<Any?>? = null,
    colorResolver: KBCColorResolver? = null,
    scrollState: ScrollState? = null,
): Modifier = ops.fold<KBCModifierOp, Modifier>(Modifier) { acc, op -> acc.applyOp(op, onClickDispatcher, regs, colorResolver, scrollState) }

/**
 * True if at least one op is a vertical or horizontal scroll.
 */
fun KBCModifierDescriptor.hasScrollOp(): Boolean =
    ops.any { it is KBCModifierOp.VerticalScroll || it is KBCModifierOp.HorizontalScroll }

/**
 * A Clickable counts only when it has captureRegs, because without them it hands the dispatcher an
 * empty list whatever the registers hold. Literal colors and paddings never depend on runtime
 * inputs.
 */
fun KBCModifierDescriptor.hasDynamicOps(): Boolean = ops.any {
    it is KBCModifierOp.PaddingValuesRef ||
    it is KBCModifierOp.BackgroundColorRef ||
    it is KBCModifierOp.BorderColorRef ||
    (it is KBCModifierOp.Clickable && it.captureRegs.isNotEmpty())
}

/**
 * Weight returns the chain unchanged, so no weight modifier is produced here. The object cases
 * such as WrapContentWidth match by equality, without `is`.
 */
private fun Modifier.applyOp(
    op: KBCModifierOp,
    onClickDispatcher: ((Int, List<Any?>) -> Unit)?,
    regs: Array<Any?>?,
    colorResolver: KBCColorResolver?,
    scrollState: ScrollState?,
): Modifier = when (op) {
    is KBCModifierOp.Padding           -> padding(op.start.dp, op.top.dp, op.end.dp, op.bottom.dp)
    is KBCModifierOp.PaddingAll        -> padding(op.all.dp)
    is KBCModifierOp.PaddingHorizontal -> padding(horizontal = op.horizontal.dp)
    is KBCModifierOp.PaddingVertical   -> padding(vertical = op.vertical.dp)
    is KBCModifierOp.FillMaxWidth      -> fillMaxWidth(op.fraction)
    is KBCModifierOp.FillMaxHeight     -> fillMaxHeight(op.fraction)
    is KBCModifierOp.FillMaxSize       -> fillMaxSize(op.fraction)
    is KBCModifierOp.Size              -> applySizeOp(op)
    is KBCModifierOp.WidthIn           -> widthIn(min = op.min.dp, max = op.max.dp)
    is KBCModifierOp.HeightIn          -> heightIn(min = op.min.dp, max = op.max.dp)
    is KBCModifierOp.Background        -> background(parseColor(op.colorHex), op.shape.toComposeShape())
    is KBCModifierOp.BackgroundColorRef -> applyBackgroundColorRef(op, colorResolver)
    is KBCModifierOp.BackgroundBrush   -> applyBackgroundBrush(op)
    is KBCModifierOp.Clip              -> clip(op.shape.toComposeShape())
    is KBCModifierOp.Clickable         -> applyClickable(op, onClickDispatcher, regs)
    is KBCModifierOp.Alpha             -> alpha(op.alpha)
    is KBCModifierOp.Border            -> border(op.widthDp.dp, parseColor(op.colorHex), op.shape.toComposeShape())
    is KBCModifierOp.BorderColorRef    -> applyBorderColorRef(op, colorResolver)
    is KBCModifierOp.Offset            -> offset(op.xDp.dp, op.yDp.dp)
    is KBCModifierOp.Weight            -> this
    is KBCModifierOp.ZIndex            -> zIndex(op.zIndex)
    is KBCModifierOp.TestTag           -> testTag(op.tag)
    KBCModifierOp.WrapContentWidth     -> wrapContentWidth()
    KBCModifierOp.WrapContentHeight    -> wrapContentHeight()
    KBCModifierOp.WrapContentSize      -> wrapContentSize()
    is KBCModifierOp.Shadow            -> shadow(op.elevationDp.dp, op.shape.toComposeShape())
    KBCModifierOp.ClipToBounds         -> clipToBounds()
    is KBCModifierOp.Blur              -> blur(op.radiusXDp.dp, op.radiusYDp.dp)
    is KBCModifierOp.PaddingValuesRef  -> applyPaddingValuesRef(op, regs)
    // Without a caller-supplied state, a new ScrollState(0) is made each time the modifier is
    // built, so scrolling starts at offset 0.
    KBCModifierOp.VerticalScroll       -> verticalScroll(scrollState ?: ScrollState(0))
    KBCModifierOp.HorizontalScroll     -> horizontalScroll(scrollState ?: ScrollState(0))
}

private fun Modifier.applyBackgroundColorRef(
    op: KBCModifierOp.BackgroundColorRef,
    colorResolver: KBCColorResolver?,
): Modifier {
    // A null resolver or a name the resolver maps to null skips the op.
    val color = colorResolver?.resolve(op.colorName) ?: return this
    return background(color, op.shape.toComposeShape())
}

private fun Modifier.applyClickable(
    op: KBCModifierOp.Clickable,
    onClickDispatcher: ((Int, List<Any?>) -> Unit)?,
    regs: Array<Any?>?,
): Modifier {
    // Captured values are read when the modifier is built, not when the click happens. A missing
    // register array or an out-of-range index puts null in that slot, so the list keeps the length
    // of captureRegs: captureRegs [2, 5] with three registers gives [regs[2], null].
    val captures = op.captureRegs.map { regs?.getOrNull(it) }
    // With no dispatcher, the element stays clickable but a click does nothing.
    val action: () -> Unit = { onClickDispatcher?.invoke(op.onClickFnIdx, captures) }
    // A null indication removes the ripple. A new interaction source is created on every build.
    return if (op.noRipple) {
        clickable(
            interactionSource = MutableInteractionSource(),
            indication       = null,
            onClick          = action,
        )
    } else {
        clickable(onClick = action)
    }
}

private fun Modifier.applyBackgroundBrush(op: KBCModifierOp.BackgroundBrush): Modifier {
    // An empty color list skips the op.
    if (op.colorsArgb.isEmpty()) return this
    // Each Int is taken as a packed ARGB color.
    val colors = op.colorsArgb.map { Color(it) }
    // Kind 1 is horizontal, 2 is vertical and 3 is radial. Any other value, 0 included, gives a
    // linear gradient with its default start and end.
    val brush = when (op.kind.toInt()) {
        1    -> Brush.horizontalGradient(colors)
        2    -> Brush.verticalGradient(colors)
        3    -> Brush.radialGradient(colors)
        else -> Brush.linearGradient(colors)
    }
    return background(brush, op.shape.toComposeShape())
}

private fun Modifier.applyBorderColorRef(
    op: KBCModifierOp.BorderColorRef,
    colorResolver: KBCColorResolver?,
): Modifier {
    val color = colorResolver?.resolve(op.colorName) ?: return this
    return border(op.widthDp.dp, color, op.shape.toComposeShape())
}

private fun Modifier.applyPaddingValuesRef(
    op: KBCModifierOp.PaddingValuesRef,
    regs: Array<Any?>?,
): Modifier {
    // A register that is missing or holds something other than PaddingValues skips the op.
    val pv = (regs?.getOrNull(op.register) as? PaddingValues)
        ?: return this
    return padding(pv)
}

/**
 * Both dimensions set gives size. One set constrains only that axis. Neither set leaves the chain
 * unchanged.
 */
private fun Modifier.applySizeOp(op: KBCModifierOp.Size): Modifier {
    val w = op.width
    val h = op.height
    return when {
        w != null && h != null -> size(w.dp, h.dp)
        w != null              -> width(w.dp)
        h != null              -> height(h.dp)
        else                   -> this
    }
}

/**
 * Only 6 or 8 hex digits after an optional '#' are parsed, so "#abc" has length 3 and yields
 * Color.Unspecified. Android's parseColor throws IllegalArgumentException for a right-length
 * string with non-hex characters.
 */
private fun parseColor(hex: String): Color {
    val h = hex.removePrefix("#")
    return when (h.length) {
        6, 8 -> Color(android.graphics.Color.parseColor("#$h"))
        else -> Color.Unspecified
    }
}

/**
 * RoundedCornerPercent uses the Int percent overload, so its corners scale with the element's
 * size, while RoundedCorner uses a fixed dp radius.
 */
private fun KBCShape.toComposeShape(): Shape = when (this) {
    KBCShape.None                   -> RectangleShape
    KBCShape.Circle                 -> CircleShape
    is KBCShape.RoundedCorner       -> RoundedCornerShape(radiusDp.dp)
    is KBCShape.RoundedCornerPercent -> RoundedCornerShape(percent)
    is KBCShape.RoundedCornerEach   -> RoundedCornerShape(
        topStart     = topStartDp.dp,
        topEnd       = topEndDp.dp,
        bottomEnd    = bottomEndDp.dp,
        bottomStart  = bottomStartDp.dp,
    )
    // A cut of 0 leaves every corner uncut, so Cut draws as a plain rectangle.
    KBCShape.Cut -> CutCornerShape(0)
}
