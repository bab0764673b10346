package dev.lanmerel.runtime

import dev.lanmerel.bytecode.CapabilityRequirement

/** Base of the runtime's exceptions. */
public open class LanmerelException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

/**
 * A fault raised while bytecode runs; the interpreter wraps every fault in one, and handlers
 * receive it in `frame.exceptionReg`. [kbcStackTrace] lists the KBC frames, innermost first.
 */
public open class KBCException(
    cause: Throwable,
    stackTrace: List<String> = emptyList(),
) : LanmerelException(cause.message ?: cause.javaClass.name, cause) {
    public val kbcStackTrace: List<String> = stackTrace
}

public class KBCRuntimeException(
    message: String,
    cause: Throwable,
    stackTrace: List<String>,
) : LanmerelException(message, cause) {
    public val kbcStackTrace: List<String> = stackTrace
}

/** An opcode the interpreter does not know; bytecode handlers never catch it. */
public class KBCIllegalOpcodeException(
    public val opcode: Byte,
    public val pc: Int,
    public val functionName: String,
) : LanmerelException(
    "Illegal opcode 0x${(opcode.toInt() and 0xFF).toString(16).uppercase()} at pc=$pc in function '$functionName'",
)

/** An operation needed an engine (compose, coroutine, …) that this VM was built without. */
public class KBCEngineNotAvailableException(
    public val engine: String,
    public val context: String,
) : LanmerelException("$engine is not available for $context")

public class UnknownCapabilityException(public val id: Short) :
    LanmerelException("No capability registered for id=0x${id.toUShort().toString(16).uppercase()}")

/** One requirement of a bundle's manifest that the host has not registered. */
public data class MissingCapabilityError(val id: Short, val name: String) {
    val message: String get() = "Missing capability '$name' (id=0x${id.toUShort().toString(16).uppercase()})"
}

public fun CapabilityRequirement.toMissingError(): MissingCapabilityError = MissingCapabilityError(id, name)
