package dev.lanmerel.runtime.vm

import dev.lanmerel.bytecode.KBCFunction
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.KBCEngineNotAvailableException
import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.KBCIllegalOpcodeException
import dev.lanmerel.runtime.KBCRuntimeException
import dev.lanmerel.runtime.UnknownCapabilityException
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCComposeEngine
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCModifierTable
import dev.lanmerel.runtime.compose.KBCParamSet
import dev.lanmerel.runtime.coroutines.KBCCoroutineEngine
import dev.lanmerel.runtime.devtools.KBCAdapterNameResolver
import dev.lanmerel.runtime.devtools.LanmerelDevEvent
import dev.lanmerel.runtime.devtools.LanmerelDevEvents
import dev.lanmerel.runtime.devtools.summariseArgs
import dev.lanmerel.runtime.devtools.toDebugSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import java.lang.reflect.InvocationTargetException

/**
 * Bytecode interpreter used by [LanmerelVM].
 *
 * Uses a fetch-decode-execute loop. Suspension is handled by returning
 * [SUSPENDED] and setting [KBCFrame.lastSuspendContId].
 */
internal class KBCInterpreter(
    private val bundle: LanmerelBundle,
    private val registry: CapabilityRegistry,
    private val heap: KBCHeap,
    // Mutable so the compose engine can be attached after construction.
    internal var composeEngine: KBCComposeEngine? = null,
    internal val coroutineEngine: KBCCoroutineEngine? = null,
    internal val adapterRegistry: KBCAdapterRegistry = KBCAdapterRegistry(),
    internal val constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry(),
    // Non-null enables lambdas, stdlib calls and ViewModel access.
    internal val vm: LanmerelVM? = null,
    // Developer-mode event sink; null disables event emission.
    internal val devEvents: LanmerelDevEvents? = null,
    // Name lookup used for developer-mode events.
    internal val nameResolver: KBCAdapterNameResolver? = null,
) {
    companion object {
        // Use a sentinel object instead of null so we can distinguish
        // "function returned null" from "function is suspended".
        val SUSPENDED: Any = object { override fun toString() = "SUSPENDED" }
        private val LAMBDA_GETTER_REGEX = Regex("<get-lambda-\\d+>")

        /**
         * CharSequence members that are stdlib extension functions rather than
         * member functions, so reflection cannot find them on a String receiver.
         */
        private val CHAR_SEQUENCE_PREDICATES: Set<String> = setOf("isNotEmpty", "isBlank", "isNotBlank")

        /** Register that holds the value a suspended call resumes with. */
        const val RESUME_RESULT_REGISTER = 254

        // Returned by dispatchInstruction when execution should continue with the next instruction.
        private val DISPATCH_CONTINUE = object { override fun toString() = "DISPATCH_CONTINUE" }

        /** Number of encoded parameter slots for composable adapter calls. */
        private const val COMPOSABLE_PARAM_SLOTS = 64

        /**
         * Bitwise and equality ops that do not throw on a null receiver;
         * they return 0 / false (or a null check for `equals`) instead.
         */
        private val COMPOSE_SAFE_OPS_ON_NULL: Set<String> = setOf("and", "or", "xor", "shl", "shr", "ushr", "inv", "not", "equals")

        /** Number of encoded parameter slots for JVM constructor calls. */
        private const val CONSTRUCTOR_PARAM_SLOTS = 64
    }

    /** Execute [frame] until return, suspension, or exception. */
    fun execute(frame: KBCFrame): Any? {
        val fn = bundle.functions[frame.functionIndex]
        val code = fn.code
        val regs = frame.regs

        while (frame.pc < code.size) {
            try {
                val result = dispatchInstruction(frame, fn, code, regs)
                if (result !== DISPATCH_CONTINUE) return result
            } catch (e: KBCIllegalOpcodeException) {
                throw e
            } catch (e: KBCException) {
                if (!handleException(frame, e)) throw e
            } catch (e: Throwable) {
                val wrapped = KBCException(e, frame.stackTrace(bundle))
                if (!handleException(frame, wrapped)) throw wrapped
            }
        }

        return Unit // implicit end-of-function
    }

    @Suppress("UNCHECKED_CAST")
    private fun dispatchInstruction(frame: KBCFrame, fn: KBCFunction, code: ByteArray, regs: Array<Any?>): Any? {
        val opcode = code[frame.pc++]
        // Register operands are unsigned bytes.
        when (opcode.toInt() and 0xFF) {
            0x00 /* NOP */ -> {}

            0x01 /* LOAD_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); regs[dst] = code.readInt(frame.pc); frame.pc += 4
            }
            0x02 /* LOAD_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); regs[dst] = code.readLong(frame.pc); frame.pc += 8
            }
            0x03 /* LOAD_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); regs[dst] = code.readFloat(frame.pc); frame.pc += 4
            }
            0x04 /* LOAD_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); regs[dst] = code.readDouble(frame.pc); frame.pc += 8
            }
            0x05 /* LOAD_TRUE */ -> {
                regs[code[frame.pc++].toUByte().toInt()] = true
            }
            0x06 /* LOAD_FALSE */ -> {
                regs[code[frame.pc++].toUByte().toInt()] = false
            }
            0x07 /* LOAD_NULL */ -> {
                regs[code[frame.pc++].toUByte().toInt()] = null
            }
            0x08 /* LOAD_STRING */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val poolIdx = code.readUShort(frame.pc); frame.pc += 2
                regs[dst] = bundle.stringPool[poolIdx]
            }
            0x09 /* LOAD_UNIT */ -> {
                regs[code[frame.pc++].toUByte().toInt()] = Unit
            }
            0x0A /* MOVE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }

            0x0B /* ADD_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Double) + (regs[b] as Double)
            }
            0x0C /* SUB_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Double) - (regs[b] as Double)
            }
            0x0D /* MUL_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Double) * (regs[b] as Double)
            }
            0x0E /* DIV_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Double) / (regs[b] as Double)
            }

            0x10 /* ADD_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Int) + (regs[b] as Int)
            }
            0x11 /* SUB_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Int) - (regs[b] as Int)
            }
            0x12 /* MUL_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Int) * (regs[b] as Int)
            }
            0x13 /* DIV_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                val denominator = regs[b] as Int
                if (denominator == 0) {
                    throw KBCException(ArithmeticException("Integer division by zero"), frame.stackTrace(bundle))
                }
                regs[dst] = (regs[a] as Int) / denominator
            }
            0x14 /* MOD_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                val denominator = regs[b] as Int
                if (denominator == 0) {
                    throw KBCException(ArithmeticException("Integer modulo by zero"), frame.stackTrace(bundle))
                }
                regs[dst] = (regs[a] as Int) % denominator
            }
            0x15 /* NEG_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt()
                regs[dst] = -(regs[a] as Int)
            }

            // Bitwise / shift ops on Int registers.
            // A null or non-Int register value acts like 0, so these ops
            // never throw on a missing operand.
            0x46 /* BIT_OR_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) or ((regs[b] as? Int) ?: 0)
            }
            0x47 /* BIT_AND_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) and ((regs[b] as? Int) ?: 0)
            }
            0x48 /* BIT_XOR_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) xor ((regs[b] as? Int) ?: 0)
            }
            0x49 /* SHL_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) shl ((regs[b] as? Int) ?: 0)
            }
            0x4A /* SHR_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) shr ((regs[b] as? Int) ?: 0)
            }
            0x4B /* USHR_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = ((regs[a] as? Int) ?: 0) ushr ((regs[b] as? Int) ?: 0)
            }

            0x16 /* ADD_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Long) + (regs[b] as Long)
            }
            0x17 /* SUB_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Long) - (regs[b] as Long)
            }
            0x18 /* MUL_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Long) * (regs[b] as Long)
            }
            0x19 /* DIV_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                val denominator = regs[b] as Long
                if (denominator == 0L) {
                    throw KBCException(ArithmeticException("Long division by zero"), frame.stackTrace(bundle))
                }
                regs[dst] = (regs[a] as Long) / denominator
            }
            0x1A /* MOD_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                val denominator = regs[b] as Long
                if (denominator == 0L) {
                    throw KBCException(ArithmeticException("Long modulo by zero"), frame.stackTrace(bundle))
                }
                regs[dst] = (regs[a] as Long) % denominator
            }
            0x1B /* NEG_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt()
                regs[dst] = -(regs[a] as Long)
            }

            0x1C /* ADD_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Float) + (regs[b] as Float)
            }
            0x1D /* SUB_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Float) - (regs[b] as Float)
            }
            0x1E /* MUL_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Float) * (regs[b] as Float)
            }
            0x1F /* DIV_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[a] as Float) / (regs[b] as Float)
            }

            0x20 /* EQ */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[a] == regs[b]
            }
            0x21 /* NEQ */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[a] != regs[b]
            }
            0x22 /* LT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = compareValues(regs[a], regs[b]) < 0
            }
            0x23 /* LTE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = compareValues(regs[a], regs[b]) <= 0
            }
            0x24 /* GT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = compareValues(regs[a], regs[b]) > 0
            }
            0x25 /* GTE */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = compareValues(regs[a], regs[b]) >= 0
            }
            0x26 /* IS_IDENTICAL */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val a = code[frame.pc++].toUByte().toInt(); val b = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[a] === regs[b]
            }

            0x27 /* IS_NULL */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] == null
            }
            0x28 /* IS_NOT_NULL */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] != null
            }
            0x29 /* NOT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = !(regs[src] as Boolean)
            }

            0x30 /* JUMP */ -> {
                frame.pc = code.readInt(frame.pc)
            }
            0x31 /* JUMP_IF_TRUE */ -> {
                val cond = code[frame.pc++].toUByte().toInt(); val target = code.readInt(frame.pc)
                if (coerceCondToBoolean(regs[cond])) frame.pc = target else frame.pc += 4
            }
            0x32 /* JUMP_IF_FALSE */ -> {
                val cond = code[frame.pc++].toUByte().toInt(); val target = code.readInt(frame.pc)
                if (!coerceCondToBoolean(regs[cond])) frame.pc = target else frame.pc += 4
            }
            0x33 /* JUMP_IF_NULL */ -> {
                val src = code[frame.pc++].toUByte().toInt(); val target = code.readInt(frame.pc)
                if (regs[src] == null) frame.pc = target else frame.pc += 4
            }
            0x34 /* JUMP_IF_NOT_NULL */ -> {
                val src = code[frame.pc++].toUByte().toInt(); val target = code.readInt(frame.pc)
                if (regs[src] != null) frame.pc = target else frame.pc += 4
            }

            0x35 /* RETURN */ -> {
                val src = code[frame.pc++].toUByte().toInt()
                return if (src == 0xFF) Unit else regs[src]
            }
            0x36 /* THROW */ -> {
                val src = code[frame.pc++].toUByte().toInt()
                // THROW carries a runtime value. Non-Throwable values are
                // wrapped so the propagated exception is always a KBCException.
                val exception = when (val value = regs[src]) {
                    is KBCException -> value
                    is Throwable -> KBCException(value, frame.stackTrace(bundle))
                    else -> KBCException(
                        RuntimeException("KBC THROW with non-Throwable: $value"),
                        frame.stackTrace(bundle),
                    )
                }
                if (!handleException(frame, exception)) throw exception
            }
            0x37 /* PUSH_HANDLER */ -> {
                val handlerPC = code.readInt(frame.pc); frame.pc += 4
                val exceptionTypeIdx = code.readShort(frame.pc); frame.pc += 2
                frame.handlerStack.addLast(ActiveHandler(handlerPC, exceptionTypeIdx))
            }
            0x38 /* POP_HANDLER */ -> {
                frame.handlerStack.removeLast()
            }

            0x40 /* ALLOC_OBJECT */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val classIdx = code.readUShort(frame.pc); frame.pc += 2
                regs[dst] = heap.allocate(classIdx, bundle)
            }
            0x41 /* LOAD_FIELD */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val obj = code[frame.pc++].toUByte().toInt()
                val fieldIdx = code.readUShort(frame.pc); frame.pc += 2
                regs[dst] = heap.getField(regs[obj] as KBCObject, fieldIdx)
            }
            0x42 /* STORE_FIELD */ -> {
                val obj = code[frame.pc++].toUByte().toInt()
                val fieldIdx = code.readUShort(frame.pc); frame.pc += 2
                val src = code[frame.pc++].toUByte().toInt()
                heap.setField(regs[obj] as KBCObject, fieldIdx, regs[src])
            }
            0x43 /* INVOKE_VIRTUAL */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val obj = code[frame.pc++].toUByte().toInt()
                val methodIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val methodName = bundle.stringPool.getOrNull(methodIdx)
                    ?: throw KBCException(IllegalStateException("INVOKE_VIRTUAL: method name index $methodIdx out of string pool"))
                regs[dst] = invokeVirtualReflectively(regs[obj], methodName, args)
            }
            0x44 /* INVOKE_STATIC */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                code.readUShort(frame.pc); frame.pc += 2
                val methodIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val methodName = bundle.stringPool.getOrNull(methodIdx)
                    ?: throw KBCException(IllegalStateException("INVOKE_STATIC: method name index $methodIdx out of string pool"))
                regs[dst] = invokeStaticStdlib(methodName, args)
            }
            0x45 /* INSTANCE_OF */ -> {
                val dst = code[frame.pc++].toUByte().toInt(); val obj = code[frame.pc++].toUByte().toInt()
                val typeIdx = code.readUShort(frame.pc); frame.pc += 2
                val value = regs[obj]
                regs[dst] = value is KBCObject && isTypeOrSubtype(value.typeIndex, typeIdx)
            }

            0x4C /* INVOKE_FUNCTION */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                regs[dst] = callFunction(fnIdx, args, frame)
            }
            0x4D /* INVOKE_FUNCTION_SUSPEND */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                regs[dst] = KbcSuspendCallToken(fnIdx, args)
                frame.lastSuspendDstReg = dst
            }
            0x4E /* NEW_DATA */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val typeIdx = code.readUShort(frame.pc); frame.pc += 2
                val fieldCount = code[frame.pc++].toUByte().toInt()
                val obj = heap.allocate(typeIdx, bundle)
                repeat(fieldCount) {
                    val fieldOrdinal = code[frame.pc++].toUByte().toInt()
                    val src = code[frame.pc++].toUByte().toInt()
                    heap.setField(obj, fieldOrdinal, regs[src])
                }
                regs[dst] = obj
            }
            0x4F /* COPY_DATA */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                val overrideCount = code[frame.pc++].toUByte().toInt()
                val source = regs[src] as? KBCObject
                    ?: throw KBCException(
                        IllegalStateException("COPY_DATA expects a KBCObject in register $src, found ${regs[src]?.javaClass?.name}"),
                        frame.stackTrace(bundle),
                    )
                val copy = heap.copyObject(source)
                repeat(overrideCount) {
                    val fieldOrdinal = code[frame.pc++].toUByte().toInt()
                    val valueReg = code[frame.pc++].toUByte().toInt()
                    heap.setField(copy, fieldOrdinal, regs[valueReg])
                }
                regs[dst] = copy
            }

            0x53 /* CREATE_FUNCTION_REF */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val captureCount = code[frame.pc++].toUByte().toInt()
                val captures = ArrayList<Any?>(captureCount)
                for (i in 0 until captureCount) captures.add(regs[code[frame.pc++].toUByte().toInt()])
                regs[dst] = KbcFunctionValue(fnIdx, captures)
            }

            0x7A /* INVOKE_LAMBDA */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val lambdaReg = code[frame.pc++].toUByte().toInt()
                val argc = code[frame.pc++].toUByte().toInt()
                val callArgs = ArrayList<Any?>(argc)
                for (i in 0 until argc) callArgs.add(regs[code[frame.pc++].toUByte().toInt()])
                // Resolve target function value.
                val fn = regs[lambdaReg] as? KbcFunctionValue
                    ?: throw KBCException(IllegalStateException("INVOKE_LAMBDA: register $lambdaReg does not hold a KBC lambda value (was ${regs[lambdaReg]?.let { it::class.simpleName } ?: "null"})"))
                val target = vm ?: throw KBCException(IllegalStateException("INVOKE_LAMBDA requires a LanmerelVM execution context"))
                // Argument list: captures then explicit args.
                regs[dst] = target.callFunction(fn.fnIdx, fn.captures + callArgs)
            }

            // INVOKE_STDLIB: Kotlin stdlib dispatch via KbcStdlibBridge.
            // Higher-order helpers receive a callback that re-enters the VM
            // through `vm.callFunction(...)` to run KBC lambdas; without a VM
            // the opcode fails with an explicit error.
            0x54 /* INVOKE_STDLIB */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val fqNameIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val fqName = bundle.stringPool.getOrNull(fqNameIdx)
                    ?: throw KBCException(IllegalStateException("INVOKE_STDLIB: fq-name index $fqNameIdx out of string pool"))
                val target = vm ?: throw KBCException(IllegalStateException("INVOKE_STDLIB '$fqName' requires a LanmerelVM execution context"))
                regs[dst] = KbcStdlibBridge.invoke(fqName, args) { fn, callArgs ->
                    target.callFunction(fn.fnIdx, fn.captures + callArgs)
                }
            }

            // RESOLVE_VIEWMODEL: u8 dst, u16 descIdx.
            // Resolves the ViewModel instance for the descriptor through the VM.
            0x55 /* RESOLVE_VIEWMODEL */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val descIdx = code.readUShort(frame.pc); frame.pc += 2
                val target = vm
                    ?: throw KBCException(IllegalStateException("RESOLVE_VIEWMODEL requires a LanmerelVM execution context"))
                regs[dst] = target.resolveViewModelInstance(descIdx)
            }

            // INVOKE_SCOPED: u16 scopedOpId, u8 receiverReg, u8 argc, [u8 argReg]*.
            // Statement form with no dst; dispatched through the KBCComposeEngine.
            0x56 /* INVOKE_SCOPED */ -> {
                val scopedOpId = code.readShort(frame.pc); frame.pc += 2
                val receiverReg = code[frame.pc++].toUByte().toInt()
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val engine = composeEngine
                    ?: throw KBCEngineNotAvailableException("KBCComposeEngine", "INVOKE_SCOPED opId=0x${scopedOpId.toUShort().toString(16).uppercase()}")
                engine.invokeScoped(scopedOpId, regs[receiverReg], args)
            }

            // INVOKE_SCOPED with result. Same dispatch as INVOKE_SCOPED,
            // plus a leading `dst` operand.
            0x57 /* INVOKE_SCOPED_RESULT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val scopedOpId = code.readShort(frame.pc); frame.pc += 2
                val receiverReg = code[frame.pc++].toUByte().toInt()
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val engine = composeEngine
                    ?: throw KBCEngineNotAvailableException("KBCComposeEngine", "INVOKE_SCOPED_RESULT opId=0x${scopedOpId.toUShort().toString(16).uppercase()}")
                regs[dst] = engine.invokeScopedResult(scopedOpId, regs[receiverReg], args)
            }

            // INVOKE_SCOPED_PARAMS. Operand layout:
            //   u8  receiverReg
            //   u16 scopedOpId
            //   u8  paramCount
            //   per paramCount: u8 paramIndex + KBCValue encoding
            // Builds a KBCParamSet from literal entries + a register
            // snapshot and dispatches via the compose engine.
            0x58 /* INVOKE_SCOPED_PARAMS */ -> {
                val receiverReg = code[frame.pc++].toUByte().toInt()
                val scopedOpId = code.readShort(frame.pc); frame.pc += 2
                val paramCount = code[frame.pc++].toUByte().toInt()
                val literal = arrayOfNulls<KBCValue>(COMPOSABLE_PARAM_SLOTS)
                for (i in 0 until paramCount) {
                    val paramIdx = code[frame.pc++].toUByte().toInt()
                    val (value, bytesRead) = KBCValue.decode(code, frame.pc)
                    literal[paramIdx] = value
                    frame.pc += bytesRead
                }
                val registerSnapshot = regs.copyOf()
                val params = KBCParamSet(
                    literal,
                    registerSnapshot,
                    bundle.stringPool,
                    vm?.modifierTable ?: KBCModifierTable.empty(),
                    vm,
                    vm?.typographyResolver,
                    vm?.imageVectorResolver,
                    vm?.fontFamilyResolver,
                    vm?.drawableResolver,
                    vm?.stringResolver,
                    vm?.colorResolver,
                )
                val engine = composeEngine
                    ?: throw KBCEngineNotAvailableException("KBCComposeEngine", "INVOKE_SCOPED_PARAMS opId=0x${scopedOpId.toUShort().toString(16).uppercase()}")
                engine.invokeScopedParams(scopedOpId, regs[receiverReg], params)
            }

            // CAPABILITY_CALL. Operand layout:
            //   u8 dst, u16 capId, u8 argCount, [u8 argReg]*
            // Synchronous capability dispatch through the CapabilityRegistry.
            0x50 /* CAPABILITY_CALL */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val capId = code.readShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val capStartNs = if (devEvents != null) System.nanoTime() else 0L
                regs[dst] = try {
                    registry.invoke(capId, args)
                } catch (e: UnknownCapabilityException) {
                    // An id with no sync function may be a flow capability (registerFlow): its Flow
                    // is the call's value, e.g. for COLLECT_AS_STATE. Unknown there too, it throws.
                    if (e.id != capId) throw e
                    registry.invokeFlow(capId, args)
                }
                devEvents?.emit(
                    LanmerelDevEvent.CapabilityInvoked(
                        capId,
                        nameResolver?.resolveCapabilityName(capId)
                            ?: "cap_0x${capId.toUShort().toString(16).uppercase()}",
                        summariseArgs(args),
                        System.nanoTime() - capStartNs,
                    ),
                )
            }

            // CAPABILITY_CALL_VOID. Operand layout:
            //   u16 capId, u8 argCount, [u8 argReg]*
            // Statement-position dispatch. No dst; the result is dropped.
            0x51 /* CAPABILITY_CALL_VOID */ -> {
                val capId = code.readShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                registry.invoke(capId, args)
            }

            // CAPABILITY_CALL_SUSPEND. Same operand layout as CAPABILITY_CALL;
            // the dst register receives a [SuspendCapabilityToken] that is
            // resolved by the caller of the interpreter.
            0x52 /* CAPABILITY_CALL_SUSPEND */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val capId = code.readShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                regs[dst] = SuspendCapabilityToken(capId, args)
                frame.lastSuspendDstReg = dst
                devEvents?.emit(
                    LanmerelDevEvent.CapabilityInvoked(
                        capId,
                        nameResolver?.resolveCapabilityName(capId)
                            ?: "cap_0x${capId.toUShort().toString(16).uppercase()}",
                        summariseArgs(args),
                        0L,
                    ),
                )
            }

            // LIST_NEW dst — allocates a fresh mutable list.
            0x60 /* LIST_NEW */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                regs[dst] = ArrayList<Any?>()
            }

            // LIST_ADD listReg elementReg — appends elementReg's value to the
            // mutable list at listReg.
            0x61 /* LIST_ADD */ -> {
                val list = code[frame.pc++].toUByte().toInt()
                val element = code[frame.pc++].toUByte().toInt()
                val target = regs[list] as MutableList<Any?>
                target.add(regs[element])
            }

            // LIST_GET dst listReg indexReg.
            // A non-list receiver or an out-of-range index yields null.
            0x62 /* LIST_GET */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val list = code[frame.pc++].toUByte().toInt()
                val idx = code[frame.pc++].toUByte().toInt()
                val source = regs[list] as? List<Any?>
                val index = regs[idx] as? Int ?: 0
                regs[dst] = if (source != null && index in source.indices) source[index] else null
            }

            // LIST_SIZE dst listReg.
            0x63 /* LIST_SIZE */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val list = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[list] as List<*>).size
            }

            // LIST_FOR_EACH listReg elemReg bodyEnd:
            //   for element in list → set elemReg → run body [pc..bodyEnd)
            //   bodyEnd is an absolute pc within the function.
            // Synchronous iteration; an empty list jumps straight to bodyEnd.
            0x64 /* LIST_FOR_EACH */ -> {
                val listReg = code[frame.pc++].toUByte().toInt()
                val elemReg = code[frame.pc++].toUByte().toInt()
                val bodyEndPC = code.readInt(frame.pc); frame.pc += 4
                val list = regs[listReg] as List<Any?>
                if (list.isEmpty()) {
                    // Skip past the body to the loop-exit position.
                    frame.pc = bodyEndPC
                } else {
                    val bodyStartPC = frame.pc
                    for (element in list) {
                        regs[elemReg] = element
                        frame.pc = bodyStartPC
                        while (frame.pc < bodyEndPC) {
                            val innerResult = dispatchInstruction(frame, fn, code, regs)
                            if (innerResult !== DISPATCH_CONTINUE) return innerResult
                        }
                    }
                }
            }

            // MAP_NEW dst — allocate an empty mutable map.
            0x68 /* MAP_NEW */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                regs[dst] = LinkedHashMap<Any?, Any?>()
            }

            // MAP_PUT mapReg keyReg valReg — `map[key] = value`.
            0x69 /* MAP_PUT */ -> {
                val map = code[frame.pc++].toUByte().toInt()
                val key = code[frame.pc++].toUByte().toInt()
                val value = code[frame.pc++].toUByte().toInt()
                val target = regs[map] as MutableMap<Any?, Any?>
                target[regs[key]] = regs[value]
            }

            // MAP_GET dst mapReg keyReg — `map[key]`. Missing keys yield null.
            0x6A /* MAP_GET */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val map = code[frame.pc++].toUByte().toInt()
                val key = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[map] as Map<Any?, Any?>)[regs[key]]
            }

            // ── Coroutine suspension ────────────────────────────────
            // AWAIT: u32 contId.
            // Records the continuation id on the frame and returns SUSPENDED.
            0x70 /* AWAIT */ -> {
                val contId = code.readInt(frame.pc); frame.pc += 4
                frame.lastSuspendContId = contId
                return SUSPENDED
            }
            // RESUME_RESULT dst
            // Rethrows a pending exception if one was delivered on resume;
            // otherwise loads the resume value into dst.
            0x71 /* RESUME_RESULT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val exc = frame.exceptionReg
                if (exc != null) {
                    frame.exceptionReg = null
                    throw exc
                }
                regs[dst] = regs[RESUME_RESULT_REGISTER]
            }
            // GET_EXCEPTION dst
            // Copies the pending exception into a register.
            0x72 /* GET_EXCEPTION */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                regs[dst] = frame.exceptionReg
            }

            // LAUNCH:
            // u16 fnIdx, u8 argCount, [u8 argReg]*, u8 scopeReg
            // Fires a bytecode function as a coroutine.
            // Returns immediately (no dst register).
            0x73 /* LAUNCH */ -> {
                val engine = requireCoroutineEngine("LAUNCH")
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                // Scope register operand; skipped, not used.
                frame.pc++
                engine.handleLaunch(fnIdx, args)
            }

            // ASYNC:
            // u8 dst, u16 fnIdx, u8 argCount, [u8 argReg]*, u8 scopeReg
            // Fires a bytecode function as a Deferred (returns immediately).
            0x74 /* ASYNC */ -> {
                val engine = requireCoroutineEngine("ASYNC")
                val dst = code[frame.pc++].toUByte().toInt()
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                // Scope register operand; skipped, not used.
                frame.pc++
                regs[dst] = engine.handleAsync(fnIdx, args)
            }

            // AWAIT_ASYNC dst deferredReg.
            // Stores a [DeferredAwaitToken] for the deferred handle in dst.
            0x75 /* AWAIT_ASYNC */ -> {
                requireCoroutineEngine("AWAIT")
                val dst = code[frame.pc++].toUByte().toInt()
                val deferredReg = code[frame.pc++].toUByte().toInt()
                regs[dst] = DeferredAwaitToken(regs[deferredReg]!!)
                frame.lastSuspendDstReg = dst
            }

            // WITH_CONTEXT:
            // u16 dispatcherCapId, u16 fnIdx, u8 argCount, [u8 argReg]*, u8 dst
            // Stores a [WithContextToken] for the body function in dst.
            0x76 /* WITH_CONTEXT */ -> {
                requireCoroutineEngine("WITH_CONTEXT")
                val dispatcherCapId = code.readShort(frame.pc); frame.pc += 2
                val fnIdx = code.readUShort(frame.pc); frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                for (i in 0 until argc) args.add(regs[code[frame.pc++].toUByte().toInt()])
                val dst = code[frame.pc++].toUByte().toInt()
                regs[dst] = WithContextToken(dispatcherCapId, fnIdx, args)
                frame.lastSuspendDstReg = dst
            }

            // FLOW_EMIT flowReg valueReg:
            // u8 flowReg, u8 valueReg
            // Sets the value of a MutableStateFlow stored in flowReg.
            0x77 /* FLOW_EMIT */ -> {
                requireCoroutineEngine("FLOW_EMIT")
                val flowReg = code[frame.pc++].toUByte().toInt(); val valueReg = code[frame.pc++].toUByte().toInt()
                val flow = regs[flowReg] as? MutableStateFlow<Any?>
                    ?: throw KBCRuntimeException(
                        "FLOW_EMIT expects a MutableStateFlow in register $flowReg",
                        ClassCastException("${regs[flowReg]?.javaClass?.name} is not a MutableStateFlow"),
                        frame.stackTrace(bundle),
                    )
                flow.value = regs[valueReg]
            }

            // FLOW_COLLECT flowReg collectorFnIdx dst:
            // u8 flowReg, u16 collectorFnIdx, u8 dst
            // Launches a coroutine collecting the flow, returns a Job.
            0x78 /* FLOW_COLLECT */ -> {
                val engine = requireCoroutineEngine("FLOW_COLLECT")
                val flowReg = code[frame.pc++].toUByte().toInt()
                val collectorFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val dst = code[frame.pc++].toUByte().toInt()
                val flow = regs[flowReg] as? Flow<Any?>
                    ?: throw KBCRuntimeException(
                        "FLOW_COLLECT expects a Flow in register $flowReg",
                        ClassCastException("${regs[flowReg]?.javaClass?.name} is not a Flow"),
                        frame.stackTrace(bundle),
                    )
                regs[dst] = engine.flowEngine.collectFlow(flow, collectorFnIdx)
            }

            // ── Compose-specific instructions ──────────────────────
            // All Compose instructions delegate to KBCComposeEngine.

            // COLLECT_AS_STATE dst flowReg initialReg:
            // u8 dst, u8 flowReg, u8 initialReg → rememberFlowState(flow, initial)
            0x79 /* COLLECT_AS_STATE */ -> {
                val engine = requireComposeEngine("COLLECT_AS_STATE")
                val dst = code[frame.pc++].toUByte().toInt()
                val flowReg = code[frame.pc++].toUByte().toInt()
                val initialReg = code[frame.pc++].toUByte().toInt()
                val flow = regs[flowReg] as? Flow<Any?>
                    ?: throw KBCRuntimeException(
                        "COLLECT_AS_STATE expects a Flow in register $flowReg",
                        ClassCastException("${regs[flowReg]?.javaClass?.name} is not a Flow"),
                        frame.stackTrace(bundle),
                    )
                regs[dst] = engine.rememberFlowState(flow, regs[initialReg])
            }

            // COMPOSE_CALL: operand layout:
            // u16 functionIndex, u8 argc, [u8 argReg]*
            0x80 /* COMPOSE_CALL */ -> {
                val engine = requireComposeEngine("COMPOSE_CALL")
                val functionIndex = code.readUShort(frame.pc)
                frame.pc += 2
                val argc = code[frame.pc++].toUByte().toInt()
                val args = ArrayList<Any?>(argc)
                repeat(argc) {
                    args.add(regs[code[frame.pc++].toUByte().toInt()])
                }
                engine.executeComposableFunction(functionIndex, args)
            }

            // COMPOSE_REMEMBER: operand layout:
            // u8 dst, u16 calcFnIdx, u8 keyCount, [u8 keyReg]*
            0x81 /* COMPOSE_REMEMBER */ -> {
                val engine = requireComposeEngine("COMPOSE_REMEMBER")
                val dst = code[frame.pc++].toUByte().toInt()
                val calcFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val keyc = code[frame.pc++].toUByte().toInt()
                val keys = ArrayList<Any?>(keyc)
                repeat(keyc) {
                    keys.add(regs[code[frame.pc++].toUByte().toInt()])
                }
                regs[dst] = engine.remember(keys) {
                    this.callFunction(calcFnIdx, emptyList(), frame)
                }
            }

            // COMPOSE_STATE: operand layout:
            // u8 dst, u8 initialReg
            0x82 /* COMPOSE_STATE */ -> {
                val engine = requireComposeEngine("COMPOSE_STATE")
                val dst = code[frame.pc++].toUByte().toInt()
                val initialReg = code[frame.pc++].toUByte().toInt()
                regs[dst] = engine.createMutableState(regs[initialReg])
            }

            // COMPOSE_DERIVED: operand layout:
            // u8 dst, u16 calcFnIdx (callback)
            0x83 /* COMPOSE_DERIVED */ -> {
                val engine = requireComposeEngine("COMPOSE_DERIVED")
                val dst = code[frame.pc++].toUByte().toInt()
                val calcFnIdx = code.readUShort(frame.pc); frame.pc += 2
                regs[dst] = engine.derivedStateOf {
                    this.callFunction(calcFnIdx, emptyList(), frame)
                }
            }

            // COMPOSE_SIDE_EFFECT: operand layout:
            // u16 effectFnIdx (callback), u8 keyCount, [u8 keyReg]*
            0x84 /* COMPOSE_SIDE_EFFECT */ -> {
                val engine = requireComposeEngine("COMPOSE_SIDE_EFFECT")
                val effectFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val keyc = code[frame.pc++].toUByte().toInt()
                val keys = ArrayList<Any?>(keyc)
                repeat(keyc) {
                    keys.add(regs[code[frame.pc++].toUByte().toInt()])
                }
                engine.sideEffect(effectFnIdx, keys)
            }

            // COMPOSE_LAUNCHED_EFFECT: operand layout:
            // u16 effectFnIdx (callback), u8 keyCount, [u8 keyReg]*
            0x85 /* COMPOSE_LAUNCHED_EFFECT */ -> {
                val engine = requireComposeEngine("COMPOSE_LAUNCHED_EFFECT")
                val effectFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val keyc = code[frame.pc++].toUByte().toInt()
                val keys = ArrayList<Any?>(keyc)
                repeat(keyc) {
                    keys.add(regs[code[frame.pc++].toUByte().toInt()])
                }
                engine.launchedEffect(effectFnIdx, keys)
            }

            // COMPOSE_DISPOSABLE_EFFECT: operand layout:
            // u16 effectFnIdx (callback), u8 keyCount, [u8 keyReg]*
            0x86 /* COMPOSE_DISPOSABLE_EFFECT */ -> {
                val engine = requireComposeEngine("COMPOSE_DISPOSABLE_EFFECT")
                val effectFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val keyc = code[frame.pc++].toUByte().toInt()
                val keys = ArrayList<Any?>(keyc)
                repeat(keyc) {
                    keys.add(regs[code[frame.pc++].toUByte().toInt()])
                }
                engine.disposableEffect(effectFnIdx, keys)
            }

            // COMPOSE_AMBIENT_READ: operand layout:
            // u8 dst, u16 ambientCapId
            0x87 /* COMPOSE_AMBIENT_READ */ -> {
                val engine = requireComposeEngine("COMPOSE_AMBIENT_READ")
                val dst = code[frame.pc++].toUByte().toInt()
                val ambientCapId = code.readShort(frame.pc); frame.pc += 2
                regs[dst] = engine.readAmbient(ambientCapId)
            }

            // COMPOSE_KEY: operand layout:
            // u8 keyReg, u16 bodyFnIdx (callback)
            0x88 /* COMPOSE_KEY */ -> {
                val engine = requireComposeEngine("COMPOSE_KEY")
                val keyReg = code[frame.pc++].toUByte().toInt()
                val bodyFnIdx = code.readUShort(frame.pc); frame.pc += 2
                val key = regs[keyReg]
                engine.key(key, bodyFnIdx)
            }

            // ── String operations ──────────────────────────────────
            0x90 /* STRING_CONCAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val argc = code[frame.pc++].toUByte().toInt()
                val sb = StringBuilder()
                repeat(argc) {
                    val reg = code[frame.pc++].toUByte().toInt()
                    // Null values are appended as the literal "null".
                    sb.append(regs[reg]?.toString() ?: "null")
                }
                regs[dst] = sb.toString()
            }
            0x91 /* STRING_LENGTH */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[src] as String).length
            }
            0x92 /* STRING_SUBSTRING */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                val start = code[frame.pc++].toUByte().toInt()
                val end = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[src] as String).substring(regs[start] as Int, regs[end] as Int)
            }
            0x93 /* INT_TO_STRING */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = (regs[src] as Int).toString()
            }

            // ── Casts ──────────────────────────────────────────────
            // CHECK_CAST dst src typeIdx: fails when a KBCObject is not of the target type.
            0xA0 /* CHECK_CAST */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                val typeIdx = code.readUShort(frame.pc); frame.pc += 2
                val value = regs[src]
                if (value is KBCObject && !isTypeOrSubtype(value.typeIndex, typeIdx)) {
                    val targetName = bundle.typePool[typeIdx].name
                    val actualName = bundle.typePool[value.typeIndex].name
                    throw KBCException(ClassCastException("Cannot cast $actualName to $targetName"), frame.stackTrace(bundle))
                }
                regs[dst] = value
            }
            // SAFE_CAST dst src typeIdx: yields null when a KBCObject is not of the target type.
            0xA1 /* SAFE_CAST */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                val typeIdx = code.readUShort(frame.pc); frame.pc += 2
                val value = regs[src]
                regs[dst] = if (value is KBCObject && !isTypeOrSubtype(value.typeIndex, typeIdx)) null else value
            }
            // Primitive conversions: the even opcodes check the source type,
            // the odd ones copy the register unchanged.
            0xA2 /* TO_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] as Int
            }
            0xA3 /* AS_INT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }
            0xA4 /* TO_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] as Long
            }
            0xA5 /* AS_LONG */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }
            0xA6 /* TO_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] as Float
            }
            0xA7 /* AS_FLOAT */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }
            0xA8 /* TO_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] as Double
            }
            0xA9 /* AS_DOUBLE */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }
            0xAA /* TO_BOOLEAN */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src] as Boolean
            }
            0xAB /* AS_BOOLEAN */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val src = code[frame.pc++].toUByte().toInt()
                regs[dst] = regs[src]
            }

            // ── Adapter / constructor dispatch ─────────────────────
            // COMPOSABLE_CALL: u16 adapterId, u8 paramCount,
            // per paramCount: u8 paramIndex + KBCValue encoding.
            // Without a compose engine the call is recorded on the adapter registry.
            0xB0 /* COMPOSABLE_CALL */ -> {
                val adapterId = code.readShort(frame.pc); frame.pc += 2
                val paramCount = code[frame.pc++].toUByte().toInt()
                val literal = arrayOfNulls<KBCValue>(COMPOSABLE_PARAM_SLOTS)
                for (i in 0 until paramCount) {
                    val paramIdx = code[frame.pc++].toUByte().toInt()
                    val (value, bytesRead) = KBCValue.decode(code, frame.pc)
                    literal[paramIdx] = value
                    frame.pc += bytesRead
                }
                val registerSnapshot = regs.copyOf()
                val params = KBCParamSet(
                    literal,
                    registerSnapshot,
                    bundle.stringPool,
                    vm?.modifierTable ?: KBCModifierTable.empty(),
                    vm,
                    vm?.typographyResolver,
                    vm?.imageVectorResolver,
                    vm?.fontFamilyResolver,
                    vm?.drawableResolver,
                    vm?.stringResolver,
                    vm?.colorResolver,
                )
                val composableStartNs = if (devEvents != null) System.nanoTime() else 0L
                val engine = composeEngine
                if (engine != null) {
                    engine.invokeComposableAdapter(adapterId, params)
                } else {
                    adapterRegistry.recordTestInvocation(adapterId, params)
                }
                devEvents?.emit(
                    LanmerelDevEvent.ComposableCallDispatched(
                        adapterId,
                        nameResolver?.resolveAdapterName(adapterId)
                            ?: "adapter_0x${adapterId.toUShort().toString(16).uppercase()}",
                        params.toDebugSummary(),
                        System.nanoTime() - composableStartNs,
                    ),
                )
            }

            // CONSTRUCT_JVM: u8 dst, u16 adapterId, u8 paramCount,
            // per paramCount: u8 paramIndex + KBCValue encoding.
            // Composable factories are queued on the compose engine, which
            // writes dst later; other constructors run immediately.
            0xB1 /* CONSTRUCT_JVM */ -> {
                val dst = code[frame.pc++].toUByte().toInt()
                val adapterId = code.readShort(frame.pc); frame.pc += 2
                val paramCount = code[frame.pc++].toUByte().toInt()
                val literal = arrayOfNulls<KBCValue>(CONSTRUCTOR_PARAM_SLOTS)
                for (i in 0 until paramCount) {
                    val paramIdx = code[frame.pc++].toUByte().toInt()
                    val (value, bytesRead) = KBCValue.decode(code, frame.pc)
                    literal[paramIdx] = value
                    frame.pc += bytesRead
                }
                val registerSnapshot = regs.copyOf()
                val params = KBCParamSet(
                    literal,
                    registerSnapshot,
                    bundle.stringPool,
                    vm?.modifierTable ?: KBCModifierTable.empty(),
                    vm,
                    vm?.typographyResolver,
                    vm?.imageVectorResolver,
                    vm?.fontFamilyResolver,
                    vm?.drawableResolver,
                    vm?.stringResolver,
                    vm?.colorResolver,
                )
                val isComposableFactory = constructorRegistry.isComposable(adapterId)
                val constructStartNs = if (devEvents != null && !isComposableFactory) System.nanoTime() else 0L
                if (isComposableFactory) {
                    val engine = composeEngine
                        ?: throw KBCEngineNotAvailableException(
                            "KBCComposeEngine",
                            "CONSTRUCT_JVM with composable factory adapterId=0x${adapterId.toUShort().toString(16).uppercase()}",
                        )
                    engine.queueComposableConstruct(adapterId, params, regs, dst)
                } else {
                    regs[dst] = constructorRegistry.construct(adapterId, params)
                }
                devEvents?.emit(
                    LanmerelDevEvent.ConstructJvmDispatched(
                        adapterId,
                        nameResolver?.resolveConstructorName(adapterId)
                            ?: "ctor_0x${adapterId.toUShort().toString(16).uppercase()}",
                        params.toDebugSummary(),
                        if (isComposableFactory) 0L else System.nanoTime() - constructStartNs,
                    ),
                )
            }

            // ── Framework/test-only opcodes ─────────────────────────────
            0xF0 /* DEBUG_PRINT */ -> {
                val reg = code[frame.pc++].toUByte().toInt()
                println("[KBC DEBUG] r$reg = ${regs[reg]}")
            }
            0xF1 /* DEBUG_NOP */ -> {}
            else -> throw KBCIllegalOpcodeException(opcode, frame.pc - 1, fn.name)
        }

        return DISPATCH_CONTINUE
    }

    private fun handleException(frame: KBCFrame, exception: KBCException): Boolean {
        while (frame.handlerStack.isNotEmpty()) {
            val handler = frame.handlerStack.removeLast()
            // The in-flight exception is stored on the frame and execution
            // continues at the handler's pc.
            if (handler.exceptionTypeIdx.toInt() == -1) {
                frame.exceptionReg = exception
                frame.pc = handler.handlerPC
                return true
            }
            // A typed handler catches only a fault whose class, or a superclass, has its type's
            // name; any other fault goes on to the next outer handler.
            if (!isCaughtBy(exception, handler.exceptionTypeIdx.toUShort().toInt())) continue
            frame.exceptionReg = exception
            frame.pc = handler.handlerPC
            return true
        }
        return false
    }

    private fun callFunction(functionIndex: Int, args: List<Any?>, parentFrame: KBCFrame): Any? {
        val targetFn = bundle.functions[functionIndex]
        val regs = arrayOfNulls<Any?>(targetFn.localCount)
        for (i in regs.indices) {
            regs[i] = if (i < args.size) args[i] else null
        }
        val newFrame = KBCFrame(functionIndex, regs, parentFrame = parentFrame)
        return execute(newFrame)
    }

    /**
     * INVOKE_VIRTUAL dispatch: bridges bytecode-level `obj.method(args)`
     * to reflection on the actual object backing the receiver.
     */
    private fun invokeVirtualReflectively(receiver: Any?, methodName: String, args: List<Any?>): Any? {
        if (receiver == null) {
            // Bitwise and equality ops on a null receiver are swallowed and
            // yield 0 / false (or a null check for `equals`). Any other call on
            // a null receiver fails with a KBCException wrapping a
            // NullPointerException.
            if (methodName in COMPOSE_SAFE_OPS_ON_NULL) {
                return when (methodName) {
                    "shr", "shl", "ushr", "and", "or", "xor", "inv" -> 0
                    "not" -> false
                    "equals" -> args.firstOrNull() == null
                    else -> 0
                }
            }
            throw KBCException(NullPointerException("INVOKE_VIRTUAL: cannot call '$methodName' on null receiver"))
        }
        // Receivers other than Int/Long/Boolean get the same treatment for
        // these ops (`equals` compares by identity); Int/Long/Boolean
        // receivers go through reflection.
        val isNumericOrBoolean = receiver is Int || receiver is Long || receiver is Boolean
        if (methodName in COMPOSE_SAFE_OPS_ON_NULL && !isNumericOrBoolean) {
            return when (methodName) {
                "shr", "shl", "ushr", "and", "or", "xor", "inv" -> 0
                "not" -> false
                "equals" -> args.firstOrNull() === receiver
                else -> 0
            }
        }
        return invokeByReflection(receiver, methodName, args, isStatic = false)
    }

    /**
     * INVOKE_STATIC dispatch for stdlib extensions. The receiver is passed as
     * the first argument: `INVOKE_STATIC methodName [receiver, args…]`.
     * `<unsafe-coerce>` is an identity that hands back the first argument.
     */
    private fun invokeStaticStdlib(methodName: String, args: List<Any?>): Any? {
        if (methodName == "<unsafe-coerce>") {
            return args.firstOrNull()
        }
        if (args.isEmpty()) {
            throw KBCException(IllegalStateException("INVOKE_STATIC: '$methodName' has no receiver and no args; cannot dispatch"))
        }
        val receiver = args.first() ?: throw KBCException(NullPointerException("INVOKE_STATIC: '$methodName' first arg (implicit this) is null"))
        return invokeByReflection(receiver, methodName, args.drop(1), isStatic = true)
    }

    /**
     * Shared reflective dispatch for instance methods and static extensions.
     * Also maps `<get-x>` / `<set-x>` accessor names to `getX` / `setX`.
     */
    private fun invokeByReflection(receiver: Any, methodName: String, args: List<Any?>, isStatic: Boolean): Any? {
        // Bitwise ops on boxed numbers have no reflective counterpart
        // (e.g. `Integer.or(int)` doesn't exist), so compute them directly.
        if (args.size == 1 && receiver is Number && args[0] is Number) {
            numericBitwiseIntrinsic(receiver, methodName, args[0] as Number)?.let { return it }
        }
        // Lambda getters (`<get-lambda-N>`) on KBC objects have no host
        // method counterpart; they yield null.
        if (receiver is KBCObject && methodName.matches(LAMBDA_GETTER_REGEX)) return null

        // Accessor names `<get-x>` / `<set-x>` map to `getX` / `setX`; the
        // lookup below also requires the method's parameter count to match
        // the argument count.
        val resolvedName = if (methodName.startsWith("<get-") && methodName.endsWith(">")) {
            val prop = methodName.substring(5, methodName.length - 1)
            "get" + prop.replaceFirstChar { it.uppercase() }
        } else if (methodName.startsWith("<set-") && methodName.endsWith(">")) {
            val prop = methodName.substring(5, methodName.length - 1)
            "set" + prop.replaceFirstChar { it.uppercase() }
        } else methodName

        val cls = receiver.javaClass
        // Public methods first, then declared methods; name and arity must match.
        val method = cls.methods.firstOrNull { m ->
            m.name == resolvedName && m.parameterCount == args.size
        } ?: cls.declaredMethods.firstOrNull { m ->
            m.name == resolvedName && m.parameterCount == args.size
        }

        if (method == null) {
            // CharSequence predicates are stdlib extensions, not members.
            if (args.isEmpty() && receiver is CharSequence && resolvedName in CHAR_SEQUENCE_PREDICATES) {
                return when (resolvedName) {
                    "isNotEmpty" -> receiver.isNotEmpty()
                    "isBlank" -> receiver.isBlank()
                    else -> receiver.isNotBlank()
                }
            }
            // Extension-only shapes on collections and maps.
            if (args.isEmpty() && resolvedName == "isNotEmpty") {
                when (receiver) {
                    is Collection<*> -> return receiver.isNotEmpty()
                    is Map<*, *> -> return receiver.isNotEmpty()
                }
            }
            if (args.isEmpty() && resolvedName == "getSize") {
                when (receiver) {
                    is Collection<*> -> return receiver.size
                    is Map<*, *> -> return receiver.size
                    is Array<*> -> return receiver.size
                }
            }
            throw KBCException(
                NoSuchMethodException(
                    "INVOKE_${if (isStatic) "STATIC" else "VIRTUAL"}: no method '$methodName' (resolved '$resolvedName') with arity ${args.size} on ${cls.name}"
                )
            )
        }

        method.isAccessible = true
        return try {
            method.invoke(receiver, *args.toTypedArray())
        } catch (e: InvocationTargetException) {
            throw KBCException(e.targetException)
        }
    }

    /**
     * Evaluates bitwise / shift intrinsics (`or`, `and`, `xor`, `shl`,
     * `shr`, `ushr`) on numeric values. Operands are widened to Long when
     * either side is a Long, otherwise evaluated as Int.
     *
     * Returns null if [methodName] isn't one of these intrinsics — the
     * caller continues with normal reflective dispatch.
     */
    private fun numericBitwiseIntrinsic(receiver: Number, methodName: String, operand: Number): Any? {
        val widenToLong = receiver is Long || operand is Long
        return if (widenToLong) {
            val a = receiver.toLong()
            val b = operand.toLong()
            when (methodName) {
                "or" -> a or b
                "and" -> a and b
                "shl" -> a shl operand.toInt()
                "shr" -> a shr operand.toInt()
                "xor" -> a xor b
                "ushr" -> a ushr operand.toInt()
                else -> null
            }
        } else {
            val a = receiver.toInt()
            val b = operand.toInt()
            when (methodName) {
                "or" -> a or b
                "and" -> a and b
                "shl" -> a shl b
                "shr" -> a shr b
                "xor" -> a xor b
                "ushr" -> a ushr b
                else -> null
            }
        }
    }

    private fun isCaughtBy(exception: KBCException, typeIdx: Int): Boolean {
        val name = bundle.typePool[typeIdx].name
        var type: Class<*>? = (exception.cause ?: exception).javaClass
        while (type != null && type.name != name) type = type.superclass
        return type != null
    }

    private fun isTypeOrSubtype(objTypeIndex: Int, targetTypeIndex: Int): Boolean {
        var current = objTypeIndex
        while (current != -1) {
            if (current == targetTypeIndex) return true
            val descriptor = bundle.typePool[current]
            current = descriptor.superTypeIndex
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    private fun compareValues(a: Any?, b: Any?): Int {
        if (a == null || b == null) return if (a == b) 0 else if (a == null) -1 else 1
        return (a as Comparable<Any>).compareTo(b)
    }

    /** Returns the [KBCComposeEngine] or throws if none was configured. */
    private fun requireComposeEngine(opName: String): KBCComposeEngine {
        return composeEngine ?: throw KBCEngineNotAvailableException("KBCComposeEngine", opName)
    }

    private fun requireCoroutineEngine(opName: String): KBCCoroutineEngine {
        return coroutineEngine ?: throw KBCEngineNotAvailableException("KBCCoroutineEngine", opName)
    }

    private fun coerceCondToBoolean(value: Any?): Boolean = when (value) {
        null -> false
        is Boolean -> value
        is Int -> value != 0
        is Long -> value != 0L
        else -> true
    }
}
