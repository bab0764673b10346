/*
 * Assembles bundle byte arrays for tests. Bytes writes big-endian primitives, Code emits one
 * function's instructions with jump targets patched in later, and KtxBuilder collects strings,
 * types, functions, entries, composables, view models and requirements, then serializes them in a
 * fixed section order. Every name is interned through str, so Code operands and section entries
 * carry pool indices rather than text. A function's body is assembled and patched before its
 * header is appended, so its index is known only after the body runs.
 */
package dev.lanmerel.testing

import dev.lanmerel.bytecode.KBCOpcodeInfo
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Big-endian byte writer shared by the bundle, code and modifier-table builders. */
open class Bytes {
    private val raw = ByteArrayOutputStream()
    protected val out = DataOutputStream(raw)
    /**
     * Counts the bytes written so far; Code uses it as the current pc for labels and patch
     * offsets.
     */
    val size: Int get() = out.size()
    fun u8(vararg v: Int) = apply { v.forEach { out.writeByte(it) } }
    fun u16(v: Int) = apply { out.writeShort(v) }
    fun i32(v: Int) = apply { out.writeInt(v) }
    fun i64(v: Long) = apply { out.writeLong(v) }
    fun f32(v: Float) = apply { out.writeFloat(v) }
    fun f64(v: Double) = apply { out.writeDouble(v) }
    /**
     * The length prefix counts UTF-8 bytes rather than characters and is written as 16 bits.
     */
    fun utf(s: String) = apply { val b = s.toByteArray(); u16(b.size); out.write(b) }
    fun raw(b: ByteArray) = apply { out.write(b) }
    fun bytes(): ByteArray = raw.toByteArray()
}

/** Writes a bundle in the README's `.ktx` layout. */
class KtxBuilder(var appVersion: Int = 1) {
    val strings = mutableListOf<String>()
    private val types = mutableListOf<Triple<Int, Int, Int>>()
    private val functions = mutableListOf<ByteArray>()
    private val entries = mutableListOf<Pair<Int, Int>>()
    private val composables = Bytes()
    private var composableCount = 0
    private val viewModels = Bytes()
    private var viewModelCount = 0
    private val requirements = mutableListOf<Pair<Int, Int>>()
    var modifierTable = ByteArray(0)

    /**
     * Interns s: a repeated string returns its existing index, so each distinct string appears
     * once in the pool.
     */
    fun str(s: String): Int = strings.indexOf(s).takeIf { it >= 0 } ?: strings.run { add(s); size - 1 }

    fun type(name: String, superType: Int = -1, fields: Int = 0): Int {
        // A superType of -1 means no super type; the returned index is what NEW_DATA, casts and
        // typed handlers take as their type operand.
        types += Triple(str(name), superType, fields); return types.size - 1
    }

    /** Reserves the next function index, so code may refer to functions declared later. */
    val nextFunction: Int get() = functions.size

    fun function(
        name: String, params: Int = 0, locals: Int = 16,
        continuations: List<Pair<Int, Int>> = emptyList(), body: Code.() -> Unit,
    ): Int {
        val code = Code(this).apply(body).bytesPatched()
        // The header holds the name index, params and locals, then a 4-byte code length before the
        // code, followed by continuation (id, pc) pairs written as two 4-byte ints.
        functions += Bytes().u16(str(name)).u16(params).u16(locals).i32(code.size).raw(code)
            .u16(continuations.size).apply { continuations.forEach { (id, pc) -> i32(id); i32(pc) } }.bytes()
        return functions.size - 1
    }

    fun entry(name: String, fn: Int) = apply { entries += str(name) to fn }

    fun composable(fn: Int, native: Boolean = false, capId: Int = 0) = apply {
        composableCount++; composables.u8(if (native) 1 else 0).i32(fn).u16(capId)
    }

    fun viewModel(name: String, typeIndex: Int, init: Int = -1, handlers: Map<String, Int> = emptyMap()) = apply {
        viewModelCount++
        viewModels.u16(str(name)).i32(typeIndex).i32(init).u16(handlers.size)
        handlers.forEach { (event, fn) -> viewModels.u16(str(event)).u16(fn) }
    }

    fun requires(id: Int, name: String) = apply { requirements += id to str(name) }

    /**
     * Four magic bytes, a 16-bit 1 and the app version open the output, and the sections follow in
     * a fixed order.
     */
    fun build(): ByteArray = Bytes().raw(byteArrayOf(0x4B, 0x54, 0x58, 0)).u16(1).i32(appVersion).apply {
        // Strings go last into the pool, so every str() call above is already in it.
        val typesBytes = Bytes().u16(types.size).apply { types.forEach { (n, s, f) -> u16(n); i32(s); u16(f) } }
        val entryBytes = Bytes().u16(entries.size).apply { entries.forEach { (n, f) -> u16(n); u16(f) } }
        val reqBytes = Bytes().u16(requirements.size).apply { requirements.forEach { (id, n) -> u16(id); u16(n) } }
        u16(strings.size); strings.forEach { utf(it) }
        raw(typesBytes.bytes())
        u16(functions.size); functions.forEach { raw(it) }
        raw(entryBytes.bytes())
        u16(composableCount); raw(composables.bytes())
        u16(viewModelCount); raw(viewModels.bytes())
        // Only the modifier table carries a 4-byte length prefix; every other section starts with
        // a 16-bit count.
        i32(modifierTable.size); raw(modifierTable)
        raw(reqBytes.bytes())
    }.bytes()
}

/** Assembles one function's code; opcodes by their KBCOpcodeInfo name. */
class Code(private val bundle: KtxBuilder) : Bytes() {
    private val fixups = mutableMapOf<String, MutableList<Int>>()
    private val labels = mutableMapOf<String, Int>()

    fun op(name: String, vararg regs: Int) = apply {
        // Looks up the opcode by name with a linear scan; an unknown name makes first throw
        // NoSuchElementException.
        val code = KBCOpcodeInfo.descriptors.entries.first { it.value.name == name }.key
        // Each register is written as one byte, so only the low 8 bits of a value above 255 are
        // kept.
        u8(code.toInt(), *regs)
    }

    fun str(s: String) = u16(bundle.str(s))

    /** A 4-byte jump target, resolved when [mark] places [label]. */
    fun target(label: String) = apply { fixups.getOrPut(label) { mutableListOf() } += size; i32(0) }

    /**
     * A label's position is an absolute offset from the start of this function's code, the same
     * base used for target placeholders.
     */
    fun mark(label: String) = apply { labels[label] = size }

    val pc: Int get() = size

    /**
     * A label that was targeted but never marked makes getValue throw here; a label at offset 300,
     * for example, later patches the bytes 00 00 01 2C into each of its placeholders.
     */
    fun jumpTargets(): Map<Int, Int> = fixups.flatMap { (l, at) -> at.map { it to labels.getValue(l) } }.toMap()

    // KBCValue encodings (README): tag byte, then payload.
    fun vReg(r: Int) = u8(0x11, r)
    fun vStr(s: String) = apply { u8(0x10); str(s) }
    fun vInt(v: Int) = u8(0x13).i32(v)
    fun vFloat(v: Float) = u8(0x14).f32(v)
    fun vFn(fn: Int) = u8(0x30).u16(fn)
    fun vClosure(fn: Int, vararg regs: Int) = u8(0x31).u16(fn).u8(regs.size, *regs)
    fun vModifier(i: Int) = u8(0x32).u16(i)
    fun vColor(name: String) = apply { u8(0x33); str(name) }
}

/** Patches [Code.target] placeholders after assembly. */
fun Code.bytesPatched(): ByteArray = bytes().also { b ->
    jumpTargets().forEach { (at, t) -> for (i in 0..3) b[at + i] = (t shr (24 - 8 * i)).toByte() }
}
