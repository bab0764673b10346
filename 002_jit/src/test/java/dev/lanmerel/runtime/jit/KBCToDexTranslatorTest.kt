/*
 * Feeds small bundles to KBCToDexTranslator and inspects what it writes to a cache folder, because
 * the DEX cannot be loaded on the JVM and translate must return null. One test decodes the
 * generated class's run method with the dx library and checks the lowered instruction sequence.
 * The other checks that functions the translator refuses leave their folders empty.
 */
package dev.lanmerel.runtime.jit

import com.android.dex.Dex
import com.android.dx.io.OpcodeInfo
import com.android.dx.io.instructions.DecodedInstruction
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.testing.KtxBuilder
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class KBCToDexTranslatorTest {
    @get:Rule val tmp = TemporaryFolder()

    // Loading DEX needs ART, so translate returns null on the JVM, but DexMaker first writes the
    // generated classes.dex into the cache dir; a refused function leaves the dir empty.
    private fun translate(builder: KtxBuilder, vararg functions: Int): List<File> {
        val translator = KBCToDexTranslator(LanmerelBundle.read(builder.build()))
        // Each function gets a fresh folder, so a folder's contents come from that one translate
        // call alone.
        return functions.map { fn ->
            tmp.newFolder().also { assertNull(translator.translate(fn, javaClass.classLoader!!, it)) }
        }
    }

    /**
     * single() fails unless translate wrote exactly one file.
     */
    private fun dexIn(dir: File) = Dex(dir.listFiles()!!.single())

    @Test
    fun whitelistedCodeIsLoweredToDex() {
        val builder = KtxBuilder()
        val fn = builder.function("mixed", params = 4) {
            op("ADD_INT", 4, 0, 1); op("SUB_LONG", 5, 2, 3); op("MUL_DOUBLE", 6, 2, 3)
            op("DIV_FLOAT", 7, 2, 3); op("NEG_INT", 8, 4)
            op("LT", 9, 0, 1); op("NOT", 11, 9); op("NEQ", 12, 0, 1)
            op("JUMP_IF_FALSE", 9).target("else")
            op("LOAD_STRING", 10).str("hello-jit"); op("RETURN", 10)
            mark("else"); op("RETURN", 4)
        }
        val dex = dexIn(translate(builder, fn).single())
        // Finding compareValues among the strings shows the generated code references a method of
        // that name.
        assertTrue(dex.strings().containsAll(listOf("hello-jit", "compareValues")))
        val run = dex.readClassData(dex.classDefs().single()).directMethods
            .single { dex.strings()[dex.methodIds()[it.methodIndex].nameIndex] == "run" }
        val insns = DecodedInstruction.decodeAll(dex.readCode(run).instructions)
        // names keeps the same indices as insns, with null wherever decodeAll left a slot empty,
        // so a branch target can index both lists.
        val names = insns.map { it?.let { OpcodeInfo.getName(it.opcode) } }
        assertEquals(
            listOf("add-int", "sub-long", "mul-double", "div-float", "neg-int", "if-lt", "xor-int", "xor-int", "if-ne"),
            names.filter { it != null && Regex("(add|sub|mul|div|neg|not|xor)-.*|if-.*").matches(it) },
        )
        // The conditional jump lands on the lowered `RETURN 4`: read register 4, return it.
        val target = insns[names.indexOf("if-ne")]!!.target
        // The target instruction carries the constant 4, the KBC register number that the lowered
        // RETURN reads.
        assertEquals(4L, insns[target]!!.literal)
        assertEquals(listOf("aget-object", "return-object"), names.drop(target + 1).filterNotNull().take(2))
    }

    @Test
    fun codeItCannotLowerIsRefusedBeforeAnythingIsGenerated() {
        val builder = KtxBuilder()
        val refused = intArrayOf(
            builder.function("notWhitelisted", params = 2) { op("ADD_INT", 2, 0, 1); op("DIV_INT", 3, 0, 1); op("RETURN", 3) },
            builder.function("truncated") { op("LOAD_INT", 0).u8(0, 0) },
            builder.function("intoOperand") { op("LOAD_INT", 0).i32(7); op("JUMP").i32(3); op("RETURN", 0) },
            builder.function("pastEnd") { op("JUMP").i32(7); op("RETURN", 0) },
            builder.function("unknownOpcode") { u8(0xEE); op("RETURN", 0) },
        )
        val good = builder.function("good", params = 2) { op("ADD_INT", 2, 0, 1); op("RETURN", 2) }
        val dirs = translate(builder, *refused, good)
        // Every refused function's folder must be empty; only good, last in the list, is read as
        // DEX.
        dirs.dropLast(1).forEach { assertEquals(emptyList<String>(), it.list()!!.toList()) }
        // No class was started for the refused functions: the first one emitted is still number 1.
        assertTrue("Ldev/lanmerel/runtime/jit/gen/KBCJit_1;" in dexIn(dirs.last()).strings())
    }
}
