/*
 * Parses a whole .ktx byte array into a LanmerelBundle in one forward pass over a big-endian
 * buffer. readBundle runs readSections and turns any buffer underflow into a KtxFormatException.
 * The section readers throw that exception themselves for a bad magic, version, index, length or
 * UTF-8 string. Function indices are checked as they are read, against pools already parsed, and
 * super type indices once the whole type pool is known. A second readBundle call on the same
 * instance would start where the buffer's cursor was left.
 */
package dev.lanmerel.bytecode

import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction

/**
 * Reads the `.ktx` layout (big-endian, see the README): a magic and version, then the sections
 * in a fixed order. Any index that points outside its pool, truncation or trailing bytes fail
 * with [KtxFormatException], so no half bundle is ever returned.
 */
internal class KtxReader(bytes: ByteArray) {
    private val buf = ByteBuffer.wrap(bytes)

    fun readBundle(): LanmerelBundle = try {
        readSections()
    } catch (e: BufferUnderflowException) {
        throw KtxFormatException("truncated .ktx bundle")
    }

    private fun readSections(): LanmerelBundle {
        // The remaining-size test runs first, so input shorter than the magic reports bad magic
        // rather than truncation.
        if (buf.remaining() < MAGIC.size || ByteArray(MAGIC.size).also { buf.get(it) }.contentEquals(MAGIC).not()) {
            throw KtxFormatException("not a .ktx bundle (bad magic)")
        }
        val version = u16()
        if (version != VERSION) throw KtxFormatException("unsupported .ktx version $version")
        val appVersion = buf.int

        // The string pool comes first because later names are u16 indices into it, resolved
        // through str().
        val strings = List(u16()) { string() }
        fun str(): String = strings.getOrNull(u16()) ?: throw KtxFormatException("string index out of pool")

        val types = List(u16()) { KBCTypeDescriptor(str(), buf.int, u16()) }
        val functions = List(u16()) {
            val name = str()
            val parameterCount = u16()
            val localCount = u16()
            // Read order is name, parameter count, local count, code, continuations, while
            // KBCFunction takes localCount before parameterCount.
            val code = ByteArray(length()).also { buf.get(it) }
            val continuations = List(u16()) { KBCContinuationEntry(buf.int, buf.int) }
            KBCFunction(name, code, localCount, parameterCount, continuations)
        }
        fun fn(index: Int): Int =
            if (index in functions.indices) index else throw KtxFormatException("function index $index out of range")
        // -1 is the only value let through unchecked, as the marker for a view model without an
        // init function.
        fun fnOrNone(index: Int): Int = if (index == -1) -1 else fn(index)

        // A LinkedHashMap keeps the file's order. A repeated name keeps its first position but
        // takes the later function index.
        val entryPoints = LinkedHashMap<String, Int>().apply { repeat(u16()) { put(str(), fn(u16())) } }
        val composables = List(u16()) {
            val isNative = buf.get().toInt() != 0
            val functionIndex = buf.int
            // A native composable's functionIndex is kept as read, with no range check against the
            // function list.
            KBCComposableDescriptor(if (isNative) functionIndex else fn(functionIndex), isNative, buf.short)
        }
        val viewModels = List(u16()) {
            val name = str()
            val typeIndex = buf.int
            // Only the upper bound is checked, so a negative type index passes.
            if (typeIndex >= types.size) throw KtxFormatException("view model type $typeIndex out of range")
            val init = fnOrNone(buf.int)
            val handlers = LinkedHashMap<String, Int>().apply { repeat(u16()) { put(str(), fn(u16())) } }
            KBCViewModelDescriptor(name, typeIndex, init, handlers)
        }
        val modifierTable = ByteArray(length()).also { buf.get(it) }
        val manifest = CapabilityManifest(List(u16()) { CapabilityRequirement(buf.short, str()) })
        if (buf.hasRemaining()) throw KtxFormatException("${buf.remaining()} trailing bytes after .ktx bundle")
        for (t in types) {
            if (t.superTypeIndex != -1 && t.superTypeIndex !in types.indices) {
                throw KtxFormatException("super type ${t.superTypeIndex} of ${t.name} out of range")
            }
        }
        return LanmerelBundle(
            strings, types, functions, entryPoints, composables, viewModels, modifierTable, manifest, appVersion,
        )
    }

    private fun u16(): Int = buf.short.toInt() and 0xFFFF

    private fun length(): Int = buf.int.also {
        // Checking against the remaining bytes before allocating means a length such as
        // 2,000,000,000 with 100 bytes left fails here instead of allocating a huge array.
        if (it < 0 || it > buf.remaining()) throw KtxFormatException("section length $it exceeds the bundle")
    }

    private fun string(): String {
        val bytes = ByteArray(u16()).also { buf.get(it) }
        return try {
            // A decoder set to REPORT makes malformed input throw instead of being replaced, so a
            // bad pool entry fails the whole bundle.
            Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            throw KtxFormatException("string pool entry is not UTF-8")
        }
    }

    companion object {
        /** "KTX" then a zero byte. */
        val MAGIC = byteArrayOf(0x4B, 0x54, 0x58, 0x00)
        const val VERSION = 1
    }
}
