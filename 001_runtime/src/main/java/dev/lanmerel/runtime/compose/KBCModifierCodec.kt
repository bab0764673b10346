/*
 * Decodes a bundle's modifier table into one KBCModifierDescriptor per entry, each wrapping the
 * list of KBCModifierOp values that entry encodes. decodeAll reads a u16 entry count, then for
 * each entry a u8 op count and that many tagged ops. op() dispatches on the tag and calls shape()
 * for ops that carry a KBCShape. LanmerelRuntime.parseBundle runs decodeAll on a non-empty table
 * and discards the result, so a bad table makes bundle loading fail.
 */
package dev.lanmerel.runtime.compose

import dev.lanmerel.bytecode.KtxFormatException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer

/**
 * One decoded modifier step, built by op() from a tag byte and its payload.
 */
public sealed class KBCModifierOp {
    public data class Padding(val start: Float, val top: Float, val end: Float, val bottom: Float) : KBCModifierOp()
    public data class PaddingAll(val all: Float) : KBCModifierOp()
    public data class PaddingHorizontal(val horizontal: Float) : KBCModifierOp()
    public data class PaddingVertical(val vertical: Float) : KBCModifierOp()
    public data class FillMaxWidth(val fraction: Float) : KBCModifierOp()
    public data class FillMaxHeight(val fraction: Float) : KBCModifierOp()
    public data class FillMaxSize(val fraction: Float) : KBCModifierOp()
    /**
     * A null width or height means its flag bit was clear and no float was stored for it.
     */
    public data class Size(val width: Float?, val height: Float?) : KBCModifierOp()
    public data class WidthIn(val min: Float, val max: Float) : KBCModifierOp()
    public data class HeightIn(val min: Float, val max: Float) : KBCModifierOp()
    public data class Background(val colorHex: String, val shape: KBCShape) : KBCModifierOp()
    public data class BackgroundColorRef(val colorName: String, val shape: KBCShape) : KBCModifierOp()
    public data class BackgroundBrush(val kind: Byte, val colorsArgb: List<Int>, val shape: KBCShape) : KBCModifierOp()
    public data class Clip(val shape: KBCShape) : KBCModifierOp()
    public data class Clickable(val onClickFnIdx: Int, val captureRegs: List<Int>, val noRipple: Boolean) : KBCModifierOp()
    public data class Alpha(val alpha: Float) : KBCModifierOp()
    public data class Border(val widthDp: Float, val colorHex: String, val shape: KBCShape) : KBCModifierOp()
    public data class BorderColorRef(val widthDp: Float, val colorName: String, val shape: KBCShape) : KBCModifierOp()
    public data class Offset(val xDp: Float, val yDp: Float) : KBCModifierOp()
    public data class Weight(val weight: Float) : KBCModifierOp()
    public data class ZIndex(val zIndex: Float) : KBCModifierOp()
    public data class TestTag(val tag: String) : KBCModifierOp()
    public data object WrapContentWidth : KBCModifierOp()
    public data object WrapContentHeight : KBCModifierOp()
    public data object WrapContentSize : KBCModifierOp()
    public data class Shadow(val elevationDp: Float, val shape: KBCShape) : KBCModifierOp()
    public data object ClipToBounds : KBCModifierOp()
    public data class Blur(val radiusXDp: Float, val radiusYDp: Float) : KBCModifierOp()
    /** Padding from the `PaddingValues` held in [register] when the modifier is built. */
    public data class PaddingValuesRef(val register: Int) : KBCModifierOp()
    public data object VerticalScroll : KBCModifierOp()
    public data object HorizontalScroll : KBCModifierOp()
}

/**
 * Shape payload read by shape() after each op that takes a shape; None, Circle and Cut carry no
 * payload.
 */
public sealed class KBCShape {
    public data object None : KBCShape()
    public data object Circle : KBCShape()
    public data class RoundedCorner(val radiusDp: Float) : KBCShape()
    public data class RoundedCornerPercent(val percent: Int) : KBCShape()
    public data class RoundedCornerEach(
        val topStartDp: Float,
        val topEndDp: Float,
        val bottomEndDp: Float,
        val bottomStartDp: Float,
    ) : KBCShape()
    public data object Cut : KBCShape()
}

/** Decodes the modifier table section of a bundle (big-endian, layout in the README). */
public object KBCModifierCodec {
    public fun decodeAll(bytes: ByteArray): List<KBCModifierDescriptor> {
        val buf = ByteBuffer.wrap(bytes)
        return try {
            // The outer u16 caps the table at 65535 entries and the inner u8 caps each entry at
            // 255 ops. The trailing-bytes check runs only after every entry has decoded, so a
            // table with extra bytes is rejected whole.
            List(buf.u16()) { KBCModifierDescriptor(List(buf.u8()) { buf.op() }) }
                .also { if (buf.hasRemaining()) throw KtxFormatException("trailing bytes after modifier table") }
        } catch (e: BufferUnderflowException) {
            // Only underflow is converted here; a KtxFormatException from an unknown tag passes
            // through unchanged.
            throw KtxFormatException("truncated modifier table")
        }
    }

    private fun ByteBuffer.u8(): Int = get().toInt() and 0xFF
    private fun ByteBuffer.u16(): Int = short.toInt() and 0xFFFF
    /**
     * Unlike pool strings, these bytes go through the String constructor, which replaces malformed
     * UTF-8 instead of throwing.
     */
    private fun ByteBuffer.str(): String = String(ByteArray(u16()).also { get(it) }, Charsets.UTF_8)

    /**
     * Each float, int or helper call consumes bytes, and Kotlin evaluates constructor arguments
     * left to right, so argument order here is the wire order. Reordering arguments would misread
     * every later byte.
     */
    private fun ByteBuffer.op(): KBCModifierOp = when (val tag = u8()) {
        0x01 -> KBCModifierOp.Padding(float, float, float, float)
        0x02 -> KBCModifierOp.PaddingAll(float)
        0x03 -> KBCModifierOp.PaddingHorizontal(float)
        0x04 -> KBCModifierOp.PaddingVertical(float)
        0x05 -> KBCModifierOp.FillMaxWidth(float)
        0x06 -> KBCModifierOp.FillMaxHeight(float)
        0x07 -> KBCModifierOp.FillMaxSize(float)
        // Bit 0 of the flag byte marks a width and bit 1 a height. Flag 2 reads one float as the
        // height and leaves width null; flag 3 reads width, then height.
        0x08 -> u8().let { present ->
            KBCModifierOp.Size(if (present and 1 != 0) float else null, if (present and 2 != 0) float else null)
        }
        0x09 -> KBCModifierOp.WidthIn(float, float)
        0x0A -> KBCModifierOp.HeightIn(float, float)
        0x0B -> KBCModifierOp.Background(str(), shape())
        0x0C -> KBCModifierOp.BackgroundColorRef(str(), shape())
        // The brush kind is a raw signed byte, followed by a u8 colour count, that many ARGB ints,
        // then the shape.
        0x0D -> KBCModifierOp.BackgroundBrush(get(), List(u8()) { int }, shape())
        0x0E -> KBCModifierOp.Clip(shape())
        // On the wire noRipple comes before the capture list, but the constructor takes captures
        // before noRipple, so the first two values are read into locals.
        0x0F -> {
            val fnIdx = u16()
            val noRipple = u8() != 0
            KBCModifierOp.Clickable(fnIdx, List(u8()) { u8() }, noRipple)
        }
        0x10 -> KBCModifierOp.Alpha(float)
        0x11 -> KBCModifierOp.Border(float, str(), shape())
        0x12 -> KBCModifierOp.BorderColorRef(float, str(), shape())
        0x13 -> KBCModifierOp.Offset(float, float)
        0x14 -> KBCModifierOp.Weight(float)
        0x15 -> KBCModifierOp.ZIndex(float)
        0x16 -> KBCModifierOp.TestTag(str())
        0x17 -> KBCModifierOp.WrapContentWidth
        0x18 -> KBCModifierOp.WrapContentHeight
        0x19 -> KBCModifierOp.WrapContentSize
        0x1A -> KBCModifierOp.Shadow(float, shape())
        0x1B -> KBCModifierOp.ClipToBounds
        0x1C -> KBCModifierOp.Blur(float, float)
        0x1D -> KBCModifierOp.PaddingValuesRef(u8())
        0x1E -> KBCModifierOp.VerticalScroll
        0x1F -> KBCModifierOp.HorizontalScroll
        else -> throw KtxFormatException("unknown modifier op 0x${tag.toString(16)}")
    }

    private fun ByteBuffer.shape(): KBCShape = when (val tag = u8()) {
        0 -> KBCShape.None
        1 -> KBCShape.Circle
        2 -> KBCShape.RoundedCorner(float)
        // The percent is a u8, so it ranges over 0..255.
        3 -> KBCShape.RoundedCornerPercent(u8())
        4 -> KBCShape.RoundedCornerEach(float, float, float, float)
        5 -> KBCShape.Cut
        else -> throw KtxFormatException("unknown shape 0x${tag.toString(16)}")
    }
}
