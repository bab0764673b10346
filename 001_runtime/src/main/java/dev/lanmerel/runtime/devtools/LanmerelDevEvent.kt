package dev.lanmerel.runtime.devtools

/**
 * Events emitted during KBC execution for DevTools overlay display.
 *
 * These events describe composable calls, construct calls, capability invocations,
 * recompositions, and JIT compilation status.
 */
public sealed class LanmerelDevEvent {

    /**
     * A composable JVM call was dispatched through the adapter registry.
     *
     * @property adapterId The 16-bit adapter operation ID from the KBC bundle.
     * @property adapterName The human-readable name of the adapter.
     * @property paramSummary A brief description of key parameters.
     * @property durationNs Nanoseconds spent executing the adapter handler.
     */
    public data class ComposableCallDispatched(
        val adapterId  : Short,
        val adapterName: String,
        val paramSummary: String,
        val durationNs : Long,
    ) : LanmerelDevEvent()

    /**
     * A JVM object construction was dispatched through the constructor registry.
     *
     * @property adapterId The 16-bit adapter operation ID from the KBC bundle.
     * @property adapterName The human-readable name of the constructor adapter.
     * @property paramSummary A brief description of constructed object properties.
     * @property durationNs Nanoseconds spent executing the constructor handler.
     */
    public data class ConstructJvmDispatched(
        val adapterId  : Short,
        val adapterName: String,
        val paramSummary: String,
        val durationNs : Long,
    ) : LanmerelDevEvent()

    /**
     * A capability method was invoked through the capability registry.
     *
     * @property capabilityId The 16-bit capability ID from the KBC bundle.
     * @property capabilityName The human-readable name of the capability.
     * @property argSummary A brief description of invocation arguments.
     * @property durationNs Nanoseconds spent executing the capability handler.
     */
    public data class CapabilityInvoked(
        val capabilityId   : Short,
        val capabilityName : String,
        val argSummary     : String,
        val durationNs     : Long,
    ) : LanmerelDevEvent()

    /**
     * A screen recomposed.
     *
     * @property screenId ID of the recomposed screen.
     * @property count Number of recompositions for this screen.
     */
    public data class RecompositionCount(
        val screenId: String,
        val count: Int,
    ) : LanmerelDevEvent()

    /**
     * JIT compilation status for a KBC function.
     *
     * @property functionIndex The function index in the KBC bundle.
     * @property isCompiled Whether the function has been marked as JIT-compiled.
     * @property callCount Number of times this function has been called.
     * @property threshold Current JIT compilation threshold for this function.
     */
    public data class JitStatus(
        val functionIndex: Int,
        val isCompiled   : Boolean,
        val callCount    : Int,
        val threshold    : Int,
    ) : LanmerelDevEvent()
}
