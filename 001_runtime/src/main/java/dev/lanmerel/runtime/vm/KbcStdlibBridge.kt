package dev.lanmerel.runtime.vm

import dev.lanmerel.runtime.KBCException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The INVOKE_STDLIB bridge for the minimal kotlinx StateFlow subset.
 *
 * A KBC program touches a [MutableStateFlow] opaquely: it can only create one
 * ([MUTABLE_STATE_FLOW]), read its read-only StateFlow view ([AS_STATE_FLOW]), and mutate it via
 * the atomic [update] extension. Each entry adapts a stdlib call to plain Kotlin and invokes the
 * caller's `KbcFunctionValue` lambdas through the supplied `invokeLambda` closure.
 */
internal object KbcStdlibBridge {

    internal const val MUTABLE_STATE_FLOW = "kotlinx.coroutines.flow.MutableStateFlow"
    internal const val AS_STATE_FLOW = "kotlinx.coroutines.flow.asStateFlow"
    internal const val UPDATE = "kotlinx.coroutines.flow.update"

    val ALLOWED: Set<String> = setOf(MUTABLE_STATE_FLOW, AS_STATE_FLOW, UPDATE)

    fun isAllowed(fqName: String): Boolean = fqName in ALLOWED

    /**
     * Executes a stdlib call inside the VM, returning its value. An unknown name or wrong
     * argument types throw a [KBCException].
     */
    fun invoke(
        fqName: String,
        args: List<Any?>,
        invokeLambda: (KbcFunctionValue, List<Any?>) -> Any?,
    ): Any? {
        return when (fqName) {
            // Only the first argument is used as the initial value; with no arguments the flow
            // starts at null.
            MUTABLE_STATE_FLOW -> MutableStateFlow(args.firstOrNull())

            AS_STATE_FLOW -> stateFlowArg(fqName, args).asStateFlow()

            UPDATE -> {
                val flow = stateFlowArg(fqName, args)
                // The transform lambda must sit right after the receiver, at index 1.
                val transform = lambdaArg(fqName, args, 1)
                // update loops on compare-and-set, so under concurrent writers the KBC lambda may
                // run more than once per call and must tolerate re-execution; its return becomes
                // the new value, and the call itself yields Unit.
                flow.update { current -> invokeLambda(transform, listOf(current)) }
            }

            else -> throw KBCException(
                IllegalStateException("INVOKE_STDLIB: '$fqName' is not in the kotlinx stdlib allowlist"),
            )
        }
    }

    private fun stateFlowArg(fqName: String, args: List<Any?>): MutableStateFlow<Any?> {
        val first = args.firstOrNull()
        // Type arguments are erased, so any MutableStateFlow passes this check; null or a missing
        // receiver throws.
        return first as? MutableStateFlow<Any?> ?: throw KBCException(
            ClassCastException("INVOKE_STDLIB '$fqName': expected a MutableStateFlow receiver, got ${args.firstOrNull()?.javaClass?.name}"),
        )
    }

    private fun lambdaArg(fqName: String, args: List<Any?>, index: Int): KbcFunctionValue {
        return args.getOrNull(index) as? KbcFunctionValue ?: throw KBCException(
            ClassCastException("INVOKE_STDLIB '$fqName': expected a KBC lambda at argument $index, got ${args.getOrNull(index)?.javaClass?.name}"),
        )
    }
}
