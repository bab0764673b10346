/*
 * Reads fixed-width values at an offset in a byte array. Shorts and ints are assembled from single
 * bytes, longs join two ints, and floats and doubles reinterpret those bits.
 */
package dev.lanmerel.runtime.vm

// Big-endian operand reads, the byte order of every .ktx structure.

internal fun ByteArray.readShort(offset: Int): Short =
    ((this[offset].toInt() shl 8) or (this[offset + 1].toInt() and 0xFF)).toShort()

/**
 * The mask drops the sign. Bytes FF FE read as -2 from readShort and as 65534 here.
 */
internal fun ByteArray.readUShort(offset: Int): Int = readShort(offset).toInt() and 0xFFFF

internal fun ByteArray.readInt(offset: Int): Int =
    (this[offset].toInt() shl 24) or ((this[offset + 1].toInt() and 0xFF) shl 16) or
        ((this[offset + 2].toInt() and 0xFF) shl 8) or (this[offset + 3].toInt() and 0xFF)

internal fun ByteArray.readLong(offset: Int): Long =
    (readInt(offset).toLong() shl 32) or (readInt(offset + 4).toLong() and 0xFFFFFFFFL)

internal fun ByteArray.readFloat(offset: Int): Float = Float.fromBits(readInt(offset))

internal fun ByteArray.readDouble(offset: Int): Double = Double.fromBits(readLong(offset))
