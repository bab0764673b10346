package dev.lanmerel.runtime.coroutines

import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.vm.KBCFrame
import dev.lanmerel.runtime.vm.KBCInterpreter
import dev.lanmerel.runtime.vm.LanmerelVM
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A [Continuation] implementation that bridges suspend calls originating from KBC lambdas
 * into the KBC execution model.
 *
 * When [resumeWith] is called, this continuation writes the result into register 254 of the
 * frame that suspended and sets the frame PC to [resumePC] so that execution continues from
 * the correct point.
 *
 * @param frame The frame that suspended.  Register 254 receives the result and the frame's
 * exception register receives the failure.
 * @param resumePC PC to resume from
 * @param context coroutine context
 * @param vm VM
 */
class KBCContinuation(
    private val frame  : KBCFrame,
    private val resumePC: Int,
    override val context: CoroutineContext,
    private val vm: LanmerelVM,
) : Continuation<Any?> {

    /**
     * Guards against a second resume. compareAndSet makes the check and the set one atomic step,
     * so two racing resumes can never both write the frame.
     */
    private val resumed = AtomicBoolean(false)

    override fun resumeWith(result: Result<Any?>) {
        if (!resumed.compareAndSet(false, true)) {
            error("KBCContinuation resumed more than once. This is a bug in LanmerelVM \u2014 please report it at https://tracker.example/lanmerel/issues")
        }

        // Both branches set pc to resumePC, so execution continues at the same point either way.
        // Success clears exceptionReg and failure clears register 254, so no stale value from an
        // earlier suspend remains.
        result.fold(
            onSuccess = { value ->
                frame.regs[KBCInterpreter.RESUME_RESULT_REGISTER] = value
                frame.exceptionReg = null
                frame.pc = resumePC
            },
            onFailure = { throwable ->
                frame.regs[KBCInterpreter.RESUME_RESULT_REGISTER] = null
                frame.exceptionReg = KBCException(throwable, frame.stackTrace(vm.bundle))
                frame.pc = resumePC
            }
        )
    }

    /** @return true if [resumeWith] has been called once. */
    val isResumed: Boolean get() = resumed.get()
}
