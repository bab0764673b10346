/*
 * Forwards the translator's operand reads to the interpreter's ByteArray extensions. They are
 * imported under aliases so they don't clash with these same-named functions.
 */
package dev.lanmerel.runtime.jit

import dev.lanmerel.runtime.vm.readDouble as vmReadDouble
import dev.lanmerel.runtime.vm.readFloat as vmReadFloat
import dev.lanmerel.runtime.vm.readInt as vmReadInt
import dev.lanmerel.runtime.vm.readLong as vmReadLong
import dev.lanmerel.runtime.vm.readUShort as vmReadUShort

// The translator's operand reads: the interpreter's, so both walk code in one byte order.

internal fun readInt(code: ByteArray, offset: Int): Int = code.vmReadInt(offset)
internal fun readLong(code: ByteArray, offset: Int): Long = code.vmReadLong(offset)
internal fun readFloat(code: ByteArray, offset: Int): Float = code.vmReadFloat(offset)
internal fun readDouble(code: ByteArray, offset: Int): Double = code.vmReadDouble(offset)
internal fun readUShort(code: ByteArray, offset: Int): Int = code.vmReadUShort(offset)
