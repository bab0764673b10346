/*
 * Runs bytecode functions as Kotlin suspend functions. executeSuspendFunction builds a frame and
 * runFrame calls the interpreter repeatedly. Whenever it returns SUSPENDED, the token in the
 * suspend destination register picks what to wait on: a registry suspend capability, a Deferred, a
 * dispatcher switch or a nested bytecode call. The outcome is written back and execution resumes
 * at the continuation's resume PC. handleLaunch and handleAsync start such runs in one shared
 * scope, which cancelAll cancels and isCancelled inspects.
 */
package dev.lanmerel.runtime.coroutines

import android.util.Log
import dev.lanmerel.runtime.KBCException
import dev.lanmerel.runtime.KBCRuntimeException
import dev.lanmerel.runtime.vm.DeferredAwaitToken
import dev.lanmerel.runtime.vm.KBCFrame
import dev.lanmerel.runtime.vm.KBCInterpreter
import dev.lanmerel.runtime.vm.KbcSuspendCallToken
import dev.lanmerel.runtime.vm.LanmerelVM
import dev.lanmerel.runtime.vm.SuspendCapabilityToken
import dev.lanmerel.runtime.vm.WithContextToken
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class KBCCoroutineEngine(
    private val vm: LanmerelVM,
    parentScope: CoroutineScope
) {
    private companion object {
        private const val TAG = "KBCCoroutineEngine"
    }

    private val kbcScope = KBCCoroutineScope(parentScope)
    private val interpreter get() = vm.interpreter

    val flowEngine = KBCFlowEngine(vm, kbcScope)

    // ── Suspend function executor ─────────────────────────────────────────────
    internal suspend fun executeSuspendFunction(
        fnIdx: Int,
        args: List<Any?> = emptyList()
    ): Any? {
        val fn  = vm.bundle.functions[fnIdx]
        val locals = arrayOfNulls<Any?>(fn.localCount)
        // Arguments fill locals by position; extra arguments are dropped and missing ones stay
        // null, so localCount 3 with args [a] gives [a, null, null].
        for (i in 0 until fn.localCount) {
            locals[i] = if (i < args.size) args[i] else null
        }
        val frame = KBCFrame(functionIndex = fnIdx, initialLocals = locals)
        return runFrame(frame)
    }

    private suspend fun runFrame(frame: KBCFrame): Any? {
        while (true) {
            val result = interpreter.execute(frame)
            // The loop ends only when the interpreter returns something other than SUSPENDED, and
            // that value is the function's result.
            if (result != KBCInterpreter.SUSPENDED) return result
            val token  = frame.regs[frame.lastSuspendDstReg]
            val contId = frame.lastSuspendContId
            val fn     = vm.bundle.functions[frame.functionIndex]
            // first throws NoSuchElementException if the function has no continuation with the
            // recorded id.
            val cont   = fn.continuationTable.first { it.continuationId == contId }
            when (token) {
                is SuspendCapabilityToken -> {
                    // runCatching keeps the failure from leaving runFrame, so writeResumeResult
                    // can hand it to the bytecode through exceptionReg.
                    val resumeResult = runCatching {
                        vm.registry.invokeSuspend(token.capId, token.args)
                    }
                    writeResumeResult(frame, resumeResult, cont.resumePC)
                }
                is DeferredAwaitToken -> {
                    @Suppress("UNCHECKED_CAST")
                    val deferred = token.deferred as Deferred<Any?>
                    val resumeResult = runCatching { deferred.await() }
                    writeResumeResult(frame, resumeResult, cont.resumePC)
                }
                is WithContextToken -> {
                    val resumeResult = runCatching {
                        handleWithContext(token.dispatcherCapId, token.fnIdx, token.args)
                    }
                    writeResumeResult(frame, resumeResult, cont.resumePC)
                }
                is KbcSuspendCallToken -> {
                    // A nested bytecode suspend call recurses through executeSuspendFunction in
                    // the same coroutine, and its result resumes this frame.
                    val resumeResult = runCatching {
                        executeSuspendFunction(token.fnIdx, token.args)
                    }
                    writeResumeResult(frame, resumeResult, cont.resumePC)
                }
                else -> throw KBCRuntimeException(
                    "SUSPEND_POINT reached but no SuspendCapabilityToken or DeferredAwaitToken in register " +
                    "${frame.lastSuspendDstReg}. Found: ${token?.javaClass?.name}. This is a compiler plugin bug.",
                    IllegalStateException("Missing suspension token"),
                    frame.stackTrace(vm.bundle)
                )
            }
        }
    }

    // Register 254 receives the resumed value.
    private fun writeResumeResult(frame: KBCFrame, result: Result<Any?>, resumePC: Int) {
        // Success stores the value and clears any pending exception. Failure nulls the result
        // register and wraps the throwable with this frame's stack trace.
        result.fold(
            onSuccess = { v ->
                frame.regs[KBCInterpreter.RESUME_RESULT_REGISTER] = v
                frame.exceptionReg = null
            },
            onFailure = { e ->
                frame.regs[KBCInterpreter.RESUME_RESULT_REGISTER] = null
                frame.exceptionReg = KBCException(e, frame.stackTrace(vm.bundle))
            }
        )
        // Moving pc to the resume point makes the next execute call continue after the suspension
        // point rather than re-running it.
        frame.pc = resumePC
    }

    // ── Coroutine APIs ────────────────────────────────────────────────────────

    internal fun handleLaunch(fnIdx: Int, args: List<Any?>): Job {
        return kbcScope.scope.launch {
            try {
                executeSuspendFunction(fnIdx, args)
            } catch (e: CancellationException) {
                throw CancellationException("KBC launched coroutine cancelled")
            } catch (t: Throwable) {
                // Any other failure is logged and swallowed, so the job completes normally.
                Log.w(TAG, "KBC launched coroutine (fn=$fnIdx) failed", t)
            }
        }
    }

    internal fun handleAsync(fnIdx: Int, args: List<Any?>): Deferred<Any?> {
        // Failures are not caught here; they reach whoever awaits the Deferred, for example
        // through a DeferredAwaitToken.
        return kbcScope.scope.async {
            executeSuspendFunction(fnIdx, args)
        }
    }

    internal suspend fun handleWithContext(
        dispatcherCapId: Short,
        fnIdx: Int,
        args: List<Any?>
    ): Any? {
        // The dispatcher comes from invoking the capability with no arguments, and any result that
        // is not a CoroutineDispatcher is rejected.
        val dispatcher = vm.registry.invoke(dispatcherCapId, emptyList())
        if (dispatcher !is CoroutineDispatcher) {
            throw KBCRuntimeException(
                "WITH_CONTEXT expects a CoroutineDispatcher capability for id=0x${dispatcherCapId.toUShort().toString(16)}",
                IllegalArgumentException("Not a CoroutineDispatcher"),
                emptyList()
            )
        }
        return withContext(dispatcher) {
            executeSuspendFunction(fnIdx, args)
        }
    }

    internal fun cancelAll(cause: CancellationException? = null) = kbcScope.cancel(cause)
    /**
     * True once the shared scope is no longer active, for example after cancelAll.
     */
    internal fun isCancelled(): Boolean = !kbcScope.isActive
}
