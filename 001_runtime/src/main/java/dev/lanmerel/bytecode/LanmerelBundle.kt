package dev.lanmerel.bytecode

/**
 * A decoded `.ktx` bundle: pools, functions and the tables the runtime reads. Built by
 * [LanmerelBundle.read] from the layout the README documents.
 */
public class LanmerelBundle(
    public val stringPool: List<String>,
    public val typePool: List<KBCTypeDescriptor>,
    public val functions: List<KBCFunction>,
    /** Entry point name -> function index. */
    public val entryPoints: Map<String, Int>,
    public val composables: List<KBCComposableDescriptor>,
    public val viewModels: List<KBCViewModelDescriptor>,
    /** Encoded modifier table (see `KBCModifierCodec`); empty when the bundle has none. */
    public val modifierTable: ByteArray,
    public val manifest: CapabilityManifest,
    /** Version code of the host app the bundle was built for. */
    public val appVersion: Int,
) {
    public companion object {
        /** Parses [bytes]; throws [KtxFormatException] on anything that is not a whole valid bundle. */
        public fun read(bytes: ByteArray): LanmerelBundle = KtxReader(bytes).readBundle()
    }
}

/** A class in the type pool; [superTypeIndex] is -1 when the type has no super type in the pool. */
public data class KBCTypeDescriptor(val name: String, val superTypeIndex: Int, val fieldCount: Int)

public class KBCFunction(
    public val name: String,
    public val code: ByteArray,
    public val localCount: Int,
    public val parameterCount: Int,
    public val continuationTable: List<KBCContinuationEntry> = emptyList(),
)

/** Where a suspended function resumes once continuation [continuationId] completes. */
public data class KBCContinuationEntry(val continuationId: Int, val resumePC: Int)

/** A composable of the bundle: bytecode at [functionIndex], or a host capability when [isNativeCapability]. */
public data class KBCComposableDescriptor(
    val functionIndex: Int,
    val isNativeCapability: Boolean,
    val capabilityId: Short,
)

/**
 * A view model of the bundle. A negative [typeIndex] marks a legacy string-DSL model;
 * [initFunctionIndex] is -1 when there is no init function.
 */
public data class KBCViewModelDescriptor(
    val name: String,
    val typeIndex: Int,
    val initFunctionIndex: Int,
    val eventHandlers: Map<String, Int>,
)

/** The capabilities a bundle needs its host to register. */
public data class CapabilityManifest(val requirements: List<CapabilityRequirement>)

public data class CapabilityRequirement(val id: Short, val name: String)

/** Thrown when bytes are not a valid `.ktx` bundle. */
public class KtxFormatException(message: String) : IllegalArgumentException(message)
