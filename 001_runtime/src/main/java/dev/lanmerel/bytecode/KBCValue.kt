/*
 * Decodes one tagged call parameter from a function's code bytes into a KBCValue variant. decode
 * reads a tag byte and picks the variant from it. It then reads that variant's fixed or counted
 * payload from a big-endian buffer and reports how many bytes it consumed, so the caller can move
 * on to the next parameter. The constant markers carry no payload, and the id variants keep a raw
 * signed byte.
 */
package dev.lanmerel.bytecode

import java.nio.ByteBuffer

/**
 * One encoded call parameter of `COMPOSABLE_CALL`, `CONSTRUCT_JVM` and `INVOKE_SCOPED_PARAMS`:
 * a tag byte, then the kind's payload (big-endian, see the README).
 */
public sealed class KBCValue {
    public data object Default : KBCValue()
    public data object Null : KBCValue()
    public data object NoCallback : KBCValue()
    public data object ColorUnspecified : KBCValue()
    public data object TextUnitUnspecified : KBCValue()
    public data object DpUnspecified : KBCValue()

    public data class StringLiteral(val poolIndex: Int) : KBCValue()
    public data class Register(val index: Int) : KBCValue()
    public data class ListRegister(val index: Int) : KBCValue()
    public data class IntVal(val value: Int) : KBCValue()
    public data class FloatVal(val value: Float) : KBCValue()
    public data class Bool(val value: Boolean) : KBCValue()
    public data class ColorARGB(val argb: Int) : KBCValue()
    public data class Sp(val value: Float) : KBCValue()
    public data class Dp(val value: Float) : KBCValue()
    public data class FontWeightInt(val weight: Int) : KBCValue()
    public data class FontStyleId(val id: Byte) : KBCValue()
    public data class TextAlignId(val id: Byte) : KBCValue()
    public data class TextOverflowId(val id: Byte) : KBCValue()
    public data class TextDecorationId(val id: Byte) : KBCValue()
    public data class TextStyleTokenId(val id: Byte) : KBCValue()
    public data class VerticalArrangementId(val id: Byte) : KBCValue()
    public data class HorizontalArrangementId(val id: Byte) : KBCValue()
    public data class HorizontalAlignmentId(val id: Byte) : KBCValue()
    public data class VerticalAlignmentId(val id: Byte) : KBCValue()
    public data class ContentScaleId(val id: Byte) : KBCValue()
    public data class KeyboardTypeId(val id: Byte) : KBCValue()
    public data class ImeActionId(val id: Byte) : KBCValue()
    public data class CapitalizationId(val id: Byte) : KBCValue()
    public data class VisualTransformationId(val id: Byte) : KBCValue()
    public data class FunctionRef(val fnIndex: Int) : KBCValue()
    /**
     * A plain class rather than a data class, so equals and hashCode compare the instance itself,
     * not the function index and captured register array.
     */
    public class ClosureRef(public val fnIndex: Int, public val capturedRegs: IntArray) : KBCValue()
    public data class ModifierRef(val tableIndex: Int) : KBCValue()

    /** A named colour; the name is [nameIndex] in the string pool, resolved by the host's colour resolver. */
    public data class ColorResource(val nameIndex: Int) : KBCValue()

    public companion object {
        /** Decodes the value at [offset]; returns it with the number of bytes read. */
        public fun decode(code: ByteArray, offset: Int): Pair<KBCValue, Int> {
            // Wraps the whole array with the position set to offset, so positions stay absolute
            // and the count of bytes read is the end position minus offset. An offset past the end
            // fails inside wrap with IndexOutOfBoundsException. A truncated payload throws
            // BufferUnderflowException out of decode, since nothing here catches it.
            val buf = ByteBuffer.wrap(code, offset, code.size - offset)
            // Masks to 0..255, so a register byte of 0xFF gives 255 rather than -1.
            fun u8() = buf.get().toInt() and 0xFF
            fun u16() = buf.short.toInt() and 0xFFFF
            val value = when (val tag = u8()) {
                0x00 -> Default
                0x01 -> Null
                0x02 -> NoCallback
                0x03 -> ColorUnspecified
                0x04 -> TextUnitUnspecified
                0x05 -> DpUnspecified
                0x10 -> StringLiteral(u16())
                0x11 -> Register(u8())
                0x12 -> ListRegister(u8())
                0x13 -> IntVal(buf.int)
                0x14 -> FloatVal(buf.float)
                0x15 -> Bool(u8() != 0)
                0x16 -> ColorARGB(buf.int)
                0x17 -> Sp(buf.float)
                0x18 -> Dp(buf.float)
                0x19 -> FontWeightInt(u16())
                // The id variants keep the byte as read, so 0xFF arrives as -1.
                0x20 -> FontStyleId(buf.get())
                0x21 -> TextAlignId(buf.get())
                0x22 -> TextOverflowId(buf.get())
                0x23 -> TextDecorationId(buf.get())
                0x24 -> TextStyleTokenId(buf.get())
                0x25 -> VerticalArrangementId(buf.get())
                0x26 -> HorizontalArrangementId(buf.get())
                0x27 -> HorizontalAlignmentId(buf.get())
                0x28 -> VerticalAlignmentId(buf.get())
                0x29 -> ContentScaleId(buf.get())
                0x2A -> KeyboardTypeId(buf.get())
                0x2B -> ImeActionId(buf.get())
                0x2C -> CapitalizationId(buf.get())
                0x2D -> VisualTransformationId(buf.get())
                0x30 -> FunctionRef(u16())
                0x31 -> {
                    val fnIndex = u16()
                    // Layout is a u16 function index, a u8 capture count, then one u8 register per
                    // capture. With two captures the value spans 1 + 2 + 1 + 2 = 6 bytes. The
                    // IntArray initialiser runs in index order, so registers keep their encoded
                    // order.
                    ClosureRef(fnIndex, IntArray(u8()) { u8() })
                }
                0x32 -> ModifierRef(u16())
                0x33 -> ColorResource(u16())
                else -> throw KtxFormatException("unknown KBCValue tag 0x${tag.toString(16)} at $offset")
            }
            // For example, IntVal at offset 10 reads the tag and four bytes, ends at position 15
            // and returns 5.
            return value to (buf.position() - offset)
        }
    }
}
