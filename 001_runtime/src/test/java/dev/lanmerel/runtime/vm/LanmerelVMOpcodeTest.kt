/*
 * Builds small bundles with KtxBuilder, parses them through LanmerelRuntime and runs named entry
 * points on a LanmerelVM, checking each opcode family by the values the bytecode returns. Most
 * functions gather results into a list in register 15 with returnList, so one assertion covers
 * many opcodes. After each opcode come register bytes, destination first, then immediates such as
 * pool indices, counts and 4-byte jump targets. Faults are checked both as values caught by
 * bytecode handlers and as exceptions leaving the VM.
 */
package dev.lanmerel.runtime.vm

import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.KBCIllegalOpcodeException
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.testing.Code
import dev.lanmerel.testing.KtxBuilder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 5: bundles built as bytes, parsed by the runtime and run through LanmerelVM as a host does. */
@RunWith(RobolectricTestRunner::class)
class LanmerelVMOpcodeTest {
    private fun vmOf(registry: CapabilityRegistry = CapabilityRegistry(), build: KtxBuilder.() -> Unit) = LanmerelVM(
        LanmerelRuntime(RuntimeEnvironment.getApplication()).parseBundle(KtxBuilder().apply(build).build()), registry,
    )

    /** Collects [regs] into a new list in register 15 and returns it. */
    private fun Code.returnList(vararg regs: Int) = apply {
        op("LIST_NEW", 15); regs.forEach { op("LIST_ADD", 15, it) }; op("RETURN", 15)
    }

    /**
     * Emits r3 = op(r1, r2) for each name and appends r3 to the list in r15, so that list must
     * already exist and results follow the argument order.
     */
    private fun Code.binary(vararg ops: String) = apply { ops.forEach { op(it, 3, 1, 2); op("LIST_ADD", 15, 3) } }

    @Test
    fun arithmeticOnEveryNumberType() {
        val vm = vmOf {
            entry("math", function("math") {
                op("LIST_NEW", 15)
                // With r1 = 17 and r2 = 5 the int ops give 22, 12, 85, 3 and 2, and NEG_INT gives
                // -17.
                op("LOAD_INT", 1).i32(17); op("LOAD_INT", 2).i32(5)
                binary("ADD_INT", "SUB_INT", "MUL_INT", "DIV_INT", "MOD_INT"); op("NEG_INT", 3, 1); op("LIST_ADD", 15, 3)
                op("LOAD_LONG", 1).i64(1L shl 40); op("LOAD_LONG", 2).i64(3)
                binary("ADD_LONG", "SUB_LONG", "MUL_LONG", "DIV_LONG", "MOD_LONG"); op("NEG_LONG", 3, 1); op("LIST_ADD", 15, 3)
                op("LOAD_FLOAT", 1).f32(1.5f); op("LOAD_FLOAT", 2).f32(0.5f)
                binary("ADD_FLOAT", "SUB_FLOAT", "MUL_FLOAT", "DIV_FLOAT")
                op("LOAD_DOUBLE", 1).f64(2.5); op("LOAD_DOUBLE", 2).f64(0.5)
                binary("ADD_DOUBLE", "SUB_DOUBLE", "MUL_DOUBLE", "DIV_DOUBLE")
                // -16 | 10 = -6, -16 & 10 = 0 and -16 ^ 10 = -6; once r2 = 2 the shifts give -64,
                // -4 and -16 ushr 2.
                op("LOAD_INT", 1).i32(-16); op("LOAD_INT", 2).i32(10)
                binary("BIT_OR_INT", "BIT_AND_INT", "BIT_XOR_INT")
                op("LOAD_INT", 2).i32(2)
                binary("SHL_INT", "SHR_INT", "USHR_INT")
                op("BIT_OR_INT", 3, 1, 14); op("LIST_ADD", 15, 3) // r14 is null and acts as 0
                op("RETURN", 15)
            })
        }
        val a = 1L shl 40
        assertEquals(
            listOf(
                22, 12, 85, 3, 2, -17, a + 3, a - 3, a * 3, a / 3, a % 3, -a, 2f, 1f, 0.75f, 3f, 3.0, 2.0, 1.25, 5.0,
                -6, 0, -6, -64, -4, -16 ushr 2, -16,
            ),
            vm.executeByName("math"),
        )
    }

    @Test
    fun comparisonsAndJumps() {
        val vm = vmOf {
            entry("compare", function("compare", params = 2) {
                // Each comparison of r0 with r1 goes into r2..r8 in list order; for (3, 5) that is
                // false, true, true, true, false, false, false.
                listOf("EQ", "NEQ", "LT", "LTE", "GT", "GTE", "IS_IDENTICAL").forEachIndexed { i, name -> op(name, 2 + i, 0, 1) }
                op("IS_NULL", 9, 0); op("IS_NOT_NULL", 10, 0); op("NOT", 11, 2); returnList(2, 3, 4, 5, 6, 7, 8, 9, 10, 11)
            })
            // s = 0; for (i = 0; i <= n; i++) s += i
            entry("sumTo", function("sumTo", params = 1) {
                // r1 is the sum, r2 the counter and r3 the step of 1; the loop exits once r2 <= r0
                // is false, so n = 10 sums 0..10 to 55.
                op("LOAD_INT", 1).i32(0); op("LOAD_INT", 2).i32(0); op("LOAD_INT", 3).i32(1)
                mark("loop"); op("LTE", 4, 2, 0); op("JUMP_IF_FALSE", 4).target("end")
                op("ADD_INT", 1, 1, 2); op("ADD_INT", 2, 2, 3); op("JUMP").target("loop")
                mark("end"); op("RETURN", 1)
            })
            entry("classify", function("classify", params = 1) {
                // The null test comes first, so JUMP_IF_TRUE only sees non-null values: false, 0
                // and 0L fall through to falsy, while 7 and "s" jump to truthy.
                op("JUMP_IF_NOT_NULL", 0).target("nonNull"); op("LOAD_STRING", 1).str("null"); op("RETURN", 1)
                mark("nonNull"); op("JUMP_IF_TRUE", 0).target("truthy"); op("LOAD_STRING", 1).str("falsy"); op("RETURN", 1)
                mark("truthy"); op("LOAD_STRING", 1).str("truthy"); op("RETURN", 1)
            })
        }
        assertEquals(
            listOf(false, true, true, true, false, false, false, false, true, true),
            vm.executeByName("compare", listOf(3, 5)),
        )
        assertEquals(55, vm.executeByName("sumTo", listOf(10)))
        // Conditions coerce: null and zero are false, other non-Booleans true.
        assertEquals(
            listOf("null", "falsy", "falsy", "falsy", "truthy", "truthy"),
            listOf(null, false, 0, 0L, 7, "s").map { vm.executeByName("classify", listOf(it)) },
        )
    }

    @Test
    fun objectsDataCopiesAndCastsFollowTheTypePool() {
        val vm = vmOf {
            val base = type("Base", fields = 1)
            val point = type("Point", superType = base, fields = 2)
            val other = type("Other")
            entry("objects", function("objects") {
                op("LOAD_INT", 1).i32(1); op("LOAD_INT", 2).i32(2); op("LOAD_INT", 4).i32(9)
                // The operands read as a count of 2 followed by field/register pairs: field 0
                // takes r1 (1) and field 1 takes r2 (2), which the later load of field 1 returning
                // 2 confirms.
                op("NEW_DATA", 3).u16(point).u8(2, 0, 1, 1, 2)
                // Copies r3 into r5 with one override, setting field 1 from r4 (9); r5 then reads
                // back 9 and 1, while r3 still holds 2.
                op("COPY_DATA", 5, 3, 1, 1, 4)
                op("LOAD_FIELD", 6, 3).u16(1); op("LOAD_FIELD", 7, 5).u16(1); op("LOAD_FIELD", 8, 5).u16(0)
                op("INSTANCE_OF", 9, 5).u16(base); op("INSTANCE_OF", 10, 5).u16(other)
                // SAFE_CAST to an unrelated type gives null instead of throwing; CHECK_CAST to the
                // super type returns the same object, so the identity check yields true.
                op("SAFE_CAST", 11, 5).u16(other); op("CHECK_CAST", 12, 5).u16(base); op("IS_IDENTICAL", 12, 12, 5)
                // A plain Base gets field 0 from r4 (9); r13 is then overwritten by a Point test,
                // which is false for a bare Base.
                op("ALLOC_OBJECT", 13).u16(base); op("STORE_FIELD", 13).u16(0).u8(4); op("LOAD_FIELD", 14, 13).u16(0)
                op("INSTANCE_OF", 13, 13).u16(point)
                returnList(6, 7, 8, 9, 10, 11, 12, 14, 13)
            })
            entry("badCast", function("badCast") {
                op("ALLOC_OBJECT", 0).u16(base); op("CHECK_CAST", 1, 0).u16(point); op("RETURN", 1)
            })
        }
        // The copy's override leaves the original alone; a subtype is an instance of its super type only.
        assertEquals(listOf(2, 9, 1, true, false, null, true, 9, false), vm.executeByName("objects"))
        val e = assertThrows(KBCException::class.java) { vm.executeByName("badCast") }
        assertEquals("Cannot cast Base to Point", (e.cause as ClassCastException).message)
    }

    @Test
    fun listsMapsForEachAndStrings() {
        val vm = vmOf {
            entry("collections", function("collections", params = 1) {
                // For input [10, 20, 30] the size is 3 and index 1 gives 20, while the
                // out-of-range index 99 puts null in r5 instead of throwing.
                op("LIST_SIZE", 1, 0); op("LOAD_INT", 2).i32(1); op("LIST_GET", 3, 0, 2)
                op("LOAD_INT", 4).i32(99); op("LIST_GET", 5, 0, 4); op("LOAD_INT", 6).i32(0)
                // Each element goes into r7, and the body up to the target label runs once per
                // element, so r6 ends at 10 + 20 + 30 = 60.
                op("LIST_FOR_EACH", 0, 7).target("end"); op("ADD_INT", 6, 6, 7); mark("end")
                op("MAP_NEW", 8); op("LOAD_STRING", 9).str("k"); op("MAP_PUT", 8, 9, 6); op("MAP_GET", 10, 8, 9)
                op("LOAD_STRING", 11).str("missing"); op("MAP_GET", 12, 8, 11)
                // An empty list skips the body.
                op("LIST_NEW", 13); op("LIST_FOR_EACH", 13, 7).target("skip"); op("LOAD_INT", 6).i32(-1); mark("skip")
                // r13 ends as [3] because the empty loop above never ran its body, and r6 kept 60.
                op("LIST_ADD", 13, 1); returnList(1, 3, 5, 6, 10, 12, 13, 8)
            })
            entry("strings", function("strings", params = 1) {
                op("LOAD_STRING", 1).str("Hello, "); op("LOAD_NULL", 2); op("LOAD_INT", 3).i32(42); op("INT_TO_STRING", 4, 3)
                // Operands are destination r5, a count of 4, then the sources: "Hello, " + "Ada" +
                // null + "42" joins to "Hello, Adanull42", which has 16 chars, and characters 7
                // until 10 give "Ada".
                op("STRING_CONCAT", 5, 4, 1, 0, 2, 4); op("STRING_LENGTH", 6, 5)
                op("LOAD_INT", 7).i32(7); op("LOAD_INT", 8).i32(10); op("STRING_SUBSTRING", 9, 5, 7, 8)
                returnList(5, 6, 9)
            })
        }
        assertEquals(
            listOf(3, 20, null, 60, 60, null, listOf(3), mapOf("k" to 60)),
            vm.executeByName("collections", listOf(listOf(10, 20, 30))),
        )
        assertEquals(listOf("Hello, Adanull42", 16, "Ada"), vm.executeByName("strings", listOf("Ada")))
    }

    @Test
    fun handlersCatchFaultsAndThrownValues() {
        val vm = vmOf {
            val divide = function("divide", params = 2) { op("DIV_INT", 2, 0, 1); op("RETURN", 2) }
            // Each guarded entry wraps body in a handler whose type operand 0xFFFF catches
            // anything; on success it returns r2, and on a fault the handler returns the caught
            // value from r3.
            fun guarded(name: String, body: Code.() -> Unit) = entry(name, function(name, params = 2) {
                op("PUSH_HANDLER").target("catch").u16(0xFFFF)
                body(); op("POP_HANDLER"); op("RETURN", 2)
                mark("catch"); op("GET_EXCEPTION", 3); op("RETURN", 3)
            })
            // Calls divide with a count of 2 and arguments r0 and r1, and stores its result in r2.
            guarded("safeDivide") { op("INVOKE_FUNCTION", 2).u16(divide).u8(2, 0, 1) }
            guarded("throwValue") { op("THROW", 0) }
            entry("divide", divide)
            entry("longDivide", function("longDivide", params = 2) { op("MOD_LONG", 2, 0, 1); op("RETURN", 2) })
            entry("typed", function("typed", params = 1) {
                op("PUSH_HANDLER").target("outer").u16(0xFFFF)
                // Here type() interns a Java class name in the type pool; handlers are tried from
                // the last pushed outward, so IllegalStateException matches state before its super
                // type RuntimeException gets a chance.
                op("PUSH_HANDLER").target("runtime").u16(type("java.lang.RuntimeException"))
                op("PUSH_HANDLER").target("state").u16(type("java.lang.IllegalStateException"))
                op("THROW", 0)
                for (label in listOf("state", "runtime", "outer")) { mark(label); op("LOAD_STRING", 1).str(label); op("RETURN", 1) }
            })
        }
        assertEquals(3, vm.executeByName("safeDivide", listOf(7, 2)))
        // A fault in a callee reaches the caller's handler, with both frames in the KBC stack trace.
        val caught = vm.executeByName("safeDivide", listOf(1, 0)) as KBCException
        assertTrue(caught.cause is ArithmeticException)
        // Frames are listed innermost first, and substringBefore drops everything from the @ on,
        // so only function names are compared.
        assertEquals(listOf("divide", "safeDivide"), caught.kbcStackTrace.map { it.substringBefore('@') })
        val hostError = IllegalStateException("host")
        assertSame(hostError, (vm.executeByName("throwValue", listOf(hostError)) as KBCException).cause)
        assertEquals("KBC THROW with non-Throwable: boom", (vm.executeByName("throwValue", listOf("boom")) as KBCException).message)
        // A typed handler takes its type and subtypes; other faults go on to the next outer handler.
        assertEquals(
            listOf("state", "runtime", "outer"),
            listOf(IllegalStateException(), ArithmeticException(), java.io.IOException()).map { vm.executeByName("typed", listOf(it)) },
        )
        // Without a handler the fault leaves the VM as a KBCException.
        assertTrue(assertThrows(KBCException::class.java) { vm.executeByName("divide", listOf(1, 0)) }.cause is ArithmeticException)
        assertTrue(assertThrows(KBCException::class.java) { vm.executeByName("longDivide", listOf(1L, 0L)) }.cause is ArithmeticException)
    }

    class Counter(var count: Int = 0) {
        /**
         * require throws IllegalArgumentException for a negative n, which the host test expects as
         * the KBCException's cause.
         */
        fun add(n: Int): Int { require(n >= 0) { "negative" }; count += n; return count }
    }

    @Test
    fun reflectiveCallsOnHostObjects() {
        val vm = vmOf {
            entry("host", function("host", params = 2) {
                // Counter(1).add(5) puts 6 in r2, and the property getter <get-count> then reads 6
                // into r3.
                op("INVOKE_VIRTUAL", 2, 0).str("add").u8(1, 1); op("INVOKE_VIRTUAL", 3, 0).str("<get-count>").u8(0)
                op("LOAD_STRING", 4).str("ab"); op("LOAD_INT", 5).i32(3)
                // Calls repeat with r4 and r5 as its two arguments, giving "ababab".
                op("INVOKE_STATIC", 6).u16(0); str("repeat").u8(2, 4, 5)
                op("LOAD_INT", 7).i32(1); op("LOAD_INT", 8).i32(4); op("INVOKE_VIRTUAL", 9, 7).str("shl").u8(1, 8)
                returnList(2, 3, 6, 9)
            })
            entry("missing", function("missing", params = 1) { op("INVOKE_VIRTUAL", 1, 0).str("fly").u8(0); op("RETURN", 1) })
        }
        val counter = Counter(1)
        assertEquals(listOf(6, 6, "ababab", 16), vm.callFunction(vm.bundle.entryPoints.getValue("host"), listOf(counter, 5)))
        // A host method's own exception is unwrapped from reflection's InvocationTargetException.
        val e = assertThrows(KBCException::class.java) { vm.executeByName("host", listOf(counter, -1)) }
        assertEquals("negative", (e.cause as IllegalArgumentException).message)
        assertTrue(assertThrows(KBCException::class.java) { vm.executeByName("missing", listOf(counter)) }.cause is NoSuchMethodException)
    }

    @Test
    fun lambdasAndTheStateFlowStdlibBridge() {
        val vm = vmOf {
            val add = function("add", params = 2) { op("ADD_INT", 2, 0, 1); op("RETURN", 2) }
            entry("lambdas", function("lambdas", params = 1) {
                // Creates a reference to add that captures r0, written as a capture count of 1
                // followed by register 0.
                op("CREATE_FUNCTION_REF", 1).u16(add).u8(1, 0)
                // INVOKE_LAMBDA calls r1 with one argument, r2 = 5, so for input 10 the result is
                // add(10, 5) = 15.
                op("LOAD_INT", 2).i32(5); op("INVOKE_LAMBDA", 3, 1, 1, 2)
                op("LOAD_INT", 4).i32(1); op("INVOKE_STDLIB", 5).str("kotlinx.coroutines.flow.MutableStateFlow").u8(1, 4)
                // update passes the current value 1 to the lambda, which sets the flow to add(10,
                // 1) = 11.
                op("INVOKE_STDLIB", 6).str("kotlinx.coroutines.flow.update").u8(2, 5, 1)
                op("INVOKE_STDLIB", 7).str("kotlinx.coroutines.flow.asStateFlow").u8(1, 5)
                returnList(3, 7)
            })
            // kotlin.io.println is not accepted as a stdlib target, so the call fails as a
            // KBCException.
            entry("notAllowed", function("notAllowed") { op("INVOKE_STDLIB", 0).str("kotlin.io.println").u8(0); op("RETURN", 0) })
        }
        val (sum, flow) = vm.executeByName("lambdas", listOf(10)) as List<*>
        assertEquals(15, sum) // captures come before the call's own arguments
        assertEquals(11, (flow as StateFlow<*>).value) // update ran the captured lambda on the current value
        assertFalse(flow is MutableStateFlow<*>)
        assertThrows(KBCException::class.java) { vm.executeByName("notAllowed") }
    }

    @Test
    fun resolveViewModelKeepsOneInstancePerDescriptor() {
        var inits = 0
        // Capability 0x10 increments inits and returns the new count, so each run of init stores a
        // different number.
        val vm = vmOf(CapabilityRegistry().register(0x10) { ++inits }) {
            val vmType = type("CounterViewModel", fields = 1)
            val init = function("init", params = 1) {
                // init calls the capability with no arguments and stores its result in field 0 of
                // the instance in r0.
                op("CAPABILITY_CALL", 1).u16(0x10).u8(0); op("STORE_FIELD", 0).u16(0).u8(1); op("RETURN", 0xFF)
            }
            viewModel("CounterViewModel", vmType, init).viewModel("OtherViewModel", vmType, init)
            entry("resolve", function("resolve") {
                op("RESOLVE_VIEWMODEL", 0).u16(0); op("RESOLVE_VIEWMODEL", 1).u16(0); op("RESOLVE_VIEWMODEL", 2).u16(1)
                op("LOAD_FIELD", 3, 0).u16(0); op("LOAD_FIELD", 4, 2).u16(0); returnList(0, 1, 2, 3, 4)
            })
        }
        val first = vm.executeByName("resolve") as List<*>
        assertSame(first[0], first[1])
        assertNotSame(first[0], first[2])
        assertEquals(listOf(1, 2), first.subList(3, 5))
        val second = vm.executeByName("resolve") as List<*>
        assertSame(first[0], second[0])
        assertSame(first[2], second[2])
        // init ran once per descriptor, and the second resolve reused both instances.
        assertEquals(2, inits)
    }

    @Test
    fun illegalOpcodeUnknownEntryAndCancelledVmFail() {
        val vm = vmOf {
            entry("broken", function("broken") {
                // NOP takes 1 byte and PUSH_HANDLER takes 1 + 4 + 2, so the stray 0xFF byte sits
                // at pc 8.
                op("NOP"); op("PUSH_HANDLER").target("catch").u16(0xFFFF).u8(0xFF)
                mark("catch"); op("LOAD_TRUE", 0); op("RETURN", 0)
            })
        }
        // Never handled by bytecode, even under a handler.
        val e = assertThrows(KBCIllegalOpcodeException::class.java) { vm.executeByName("broken") }
        assertEquals(listOf(8, "broken", 0xFF.toByte()), listOf(e.pc, e.functionName, e.opcode))
        assertThrows(IllegalArgumentException::class.java) { vm.executeByName("absent") }
        // After cancel, every way in fails with IllegalStateException, whether by name, by index
        // or suspending.
        vm.cancel()
        assertThrows(IllegalStateException::class.java) { vm.executeByName("broken") }
        assertThrows(IllegalStateException::class.java) { vm.callFunction(0) }
        assertThrows(IllegalStateException::class.java) { runBlocking { vm.executeSuspend(0) } }
    }
}
