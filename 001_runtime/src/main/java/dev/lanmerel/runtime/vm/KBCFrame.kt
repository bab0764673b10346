package dev.lanmerel.runtime.vm

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.KBCException

/** One activation of a bundle function: its registers, pc, handlers and suspension state. */
public class KBCFrame(
    public val functionIndex: Int,
    public val regs: Array<Any?>,
    public val parentFrame: KBCFrame? = null,
) {
    /**
     * A frame that may suspend: [initialLocals] are copied into a register file wide enough for
     * [KBCInterpreter.RESUME_RESULT_REGISTER], whatever the function's local count.
     */
    public constructor(functionIndex: Int, initialLocals: Array<Any?>) : this(
        functionIndex,
        initialLocals.copyOf(maxOf(initialLocals.size, REGISTER_FILE_SIZE)),
        null,
    )

    public var pc: Int = 0
    internal val handlerStack: ArrayDeque<ActiveHandler> = ArrayDeque()
    public var lastSuspendContId: Int = -1
    public var lastSuspendDstReg: Int = 0
    public var exceptionReg: KBCException? = null

    /** `function@pc` for this frame and its callers, innermost first. */
    public fun stackTrace(bundle: LanmerelBundle): List<String> =
        generateSequence(this) { it.parentFrame }
            .map { "${bundle.functions.getOrNull(it.functionIndex)?.name ?: "fn#${it.functionIndex}"}@${it.pc}" }
            .toList()

    private companion object {
        /** Register operands are one unsigned byte. */
        const val REGISTER_FILE_SIZE = 256
    }
}

/** A handler pushed by PUSH_HANDLER; type -1 catches everything. */
internal data class ActiveHandler(val handlerPC: Int, val exceptionTypeIdx: Short)

/** A bytecode lambda: the function to run and the values it captured. */
public data class KbcFunctionValue(val fnIdx: Int, val captures: List<Any?>)

/** Left by AWAIT_ASYNC for the coroutine engine to await. */
public data class DeferredAwaitToken(val deferred: Any)
