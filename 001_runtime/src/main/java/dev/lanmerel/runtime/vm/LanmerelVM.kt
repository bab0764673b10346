package dev.lanmerel.runtime.vm

import android.os.Build
import android.util.Log
import androidx.compose.ui.text.TextStyle
import dev.lanmerel.annotations.LanmerelInternalApi
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.KBCEngineNotAvailableException
import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.compose.KBCAdapterRegistry
import dev.lanmerel.runtime.compose.KBCColorResolver
import dev.lanmerel.runtime.compose.KBCComposeEngine
import dev.lanmerel.runtime.compose.KBCConstructorRegistry
import dev.lanmerel.runtime.compose.KBCDrawableResolver
import dev.lanmerel.runtime.compose.KBCFontFamilyResolver
import dev.lanmerel.runtime.compose.KBCImageVectorResolver
import dev.lanmerel.runtime.compose.KBCModifierCodec
import dev.lanmerel.runtime.compose.KBCModifierTable
import dev.lanmerel.runtime.compose.KBCStringResolver
import dev.lanmerel.runtime.coroutines.KBCCoroutineEngine
import dev.lanmerel.runtime.devtools.KBCAdapterNameResolver
import dev.lanmerel.runtime.devtools.LanmerelDevEvents
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope

/**
 * The Lanmerel virtual machine.
 *
 * Generic pipeline: LanmerelBundle → KBCInterpreter → Any?
 *
 * JIT compilation: set [config] with `enableJIT = true` and a `dexCacheDir` to enable.
 * The VM profiles each function call; when a function exceeds the threshold it is queued
 * for background compilation. Subsequent calls use the compiled path when available;
 * until then the interpreter path is used.
 */
public class LanmerelVM(
    public val bundle: LanmerelBundle,
    public val registry: CapabilityRegistry,
    public val adapterRegistry: KBCAdapterRegistry = KBCAdapterRegistry(),
    public val constructorRegistry: KBCConstructorRegistry = KBCConstructorRegistry(),
    /** Optional — pass null when no Compose engine is available. */
    initialComposeEngine: KBCComposeEngine? = null,
    /**
     * Optional CoroutineScope — pass a real scope to enable coroutines.
     * Pass null to disable.
     */
    parentScope: CoroutineScope? = null,
    private val config: LanmerelConfig = LanmerelConfig.default(),
    /**
     * Adapter-name resolver handed to the interpreter; only used when the
     * dev overlay is enabled.
     */
    nameResolver: KBCAdapterNameResolver? = null,
) {
    /** Dev events sink; null when [LanmerelConfig.enableDevOverlay] is false. */
    public val devEvents: LanmerelDevEvents? =
        if (config.enableDevOverlay) LanmerelDevEvents() else null

    // ── Resource resolvers taken from the config ─────────────────────────
    internal val typographyResolver: ((Byte) -> TextStyle)? = config.typographyResolver
    internal val imageVectorResolver: KBCImageVectorResolver? = config.imageVectorResolver
    internal val fontFamilyResolver: KBCFontFamilyResolver? = config.fontFamilyResolver
    internal val drawableResolver: KBCDrawableResolver? = config.drawableResolver
    internal val stringResolver: KBCStringResolver? = config.stringResolver
    internal val colorResolver: KBCColorResolver? = config.colorResolver

    internal val heap = KBCHeap()

    /** Non-null only when a [CoroutineScope] was supplied at construction time. */
    internal val coroutineEngine: KBCCoroutineEngine? =
        parentScope?.let { KBCCoroutineEngine(this, it) }

    // ── MODIFIER_TABLE codec ─────────────────────────────────────────────
    // Decoded table; empty when the bundle carries no modifiers.
    internal val modifierTable: KBCModifierTable = if (bundle.modifierTable.isEmpty()) {
        // An empty table skips decoding entirely.
        KBCModifierTable.empty()
    } else {
        KBCModifierTable(KBCModifierCodec.decodeAll(bundle.modifierTable))
    }

    // ── JIT infrastructure ───────────────────────────────────────────────
    internal val profiler = KBCProfiler(bundle.functions.size, config.jitThreshold)
    internal val jit: KBCJitCompiler? =
        if (config.enableJIT && config.dexCacheDir != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            KBCJitLoader.create(bundle, config.dexCacheDir)
        } else null

    // ── Interpreter ──────────────────────────────────────────────────────────
    internal val interpreter = KBCInterpreter(
        bundle, registry, heap, initialComposeEngine, coroutineEngine,
        adapterRegistry, constructorRegistry, this,
        devEvents,
        // Pass the resolver only when the dev overlay is enabled.
        if (devEvents != null) nameResolver else null,
    )

    /**
     * This block must stay below the interpreter property, because property initialisers and init
     * blocks run in declaration order.
     */
    init {
        initialComposeEngine?.attachedInterpreter = interpreter
    }

    /**
     * Read through the interpreter on every access, so an engine swapped in by attachComposeEngine
     * is seen here.
     */
    internal val composeEngine: KBCComposeEngine? get() = interpreter.composeEngine

    internal fun attachComposeEngine(engine: KBCComposeEngine) {
        // The engine is given the interpreter before the interpreter starts using it.
        engine.attachedInterpreter = interpreter
        interpreter.composeEngine = engine
    }

    private val cancelled = AtomicBoolean(false)

    // Pool of live ViewModel instances created once by RESOLVE_VIEWMODEL.
    private val viewModelInstances = HashMap<Int, KBCObject>()

    init {
        // Warn (not fatal) when JIT is enabled but no dexCacheDir is set.
        // The VM still works — it just uses the interpreter path permanently.
        if (config.enableJIT && config.dexCacheDir == null) {
            Log.w("LanmerelVM", "enableJIT=true but dexCacheDir is null — JIT disabled. " +
                "Pass LanmerelConfig(dexCacheDir = context.codeCacheDir) to enable.")
        }
    }

    public fun execute(functionIndex: Int, args: List<Any?> = emptyList()): Any? {
        // Throws IllegalStateException once cancel has been called.
        check(!cancelled.get()) { "LanmerelVM has been cancelled" }

        // Profiling: record call and schedule JIT compilation if threshold crossed
        if (config.enableJIT) {
            // recordCall returns true when the call crosses the threshold, and compilation is
            // queued then.
            if (profiler.recordCall(functionIndex)) scheduleJitCompilation(functionIndex)
        }

        val fn = bundle.functions[functionIndex]
        // Registers are sized by the function's localCount, not by args: missing slots stay null
        // and extra args are dropped. With localCount 4 and two args the registers are [a0, a1,
        // null, null].
        val regs = Array<Any?>(fn.localCount) { i -> if (i < args.size) args[i] else null }
        val frame = KBCFrame(functionIndex = functionIndex, regs = regs)

        // JIT fast path: if compiled, execute compiled method and return directly
        val jitResult = jit?.executeIfCompiled(functionIndex, regs)
        // Only a non-null result returns here; a null result from the JIT path sends the same
        // frame to the interpreter.
        if (jitResult != null) return jitResult

        return interpreter.execute(frame)
    }

    private fun scheduleJitCompilation(functionIndex: Int) {
        // Does nothing when jit is null, which happens with enableJIT set but no cache dir or an
        // older API level.
        jit?.compileAsync(functionIndex)
    }

    public fun executeByName(name: String, args: List<Any?> = emptyList()): Any? {
        // An unknown name throws IllegalArgumentException instead of returning null.
        val fnIdx = bundle.entryPoints[name]
            ?: throw IllegalArgumentException("No entry point named '$name' in bundle")
        return execute(fnIdx, args)
    }

    /**
     * Suspend-mode call.
     *
     * Routes through [KBCCoroutineEngine.executeSuspendFunction] when a
     * coroutine scope was supplied at construction time; otherwise runs
     * [execute] synchronously.
     *
     * @throws IllegalStateException when the VM has been cancelled.
     */
    public suspend fun executeSuspend(functionIndex: Int, args: List<Any?> = emptyList()): Any? {
        // Checked here as well because a coroutine engine path does not go through execute.
        check(!cancelled.get()) { "LanmerelVM has been cancelled" }
        val engine = coroutineEngine
            ?: return execute(functionIndex, args)  // no scope = synchronous fall-back
        return engine.executeSuspendFunction(functionIndex, args)
    }

    /** Cancel all async coroutines launched by this VM instance and release its caches. */
    public fun cancel() {
        // compareAndSet makes cancel run its cleanup only once; later calls do nothing.
        if (cancelled.compareAndSet(false, true)) {
            coroutineEngine?.cancelAll()
            modifierTable.clearCache()
            profiler.reset()
            viewModelInstances.clear()
        }
    }

    public val isCancelled: Boolean get() = cancelled.get()

    /** Whether JIT compilation is active for this VM. */
    @LanmerelInternalApi
    public val isJitActive: Boolean get() = jit != null

    // ── Event dispatcher API ─────────────────────────────────────────────────

    /**
     * Launch bytecode function [fnIdx] as a new coroutine.
     * Throws [KBCEngineNotAvailableException] when no coroutine scope was supplied.
     */
    public fun launchFunction(fnIdx: Int, args: List<Any?> = emptyList()) {
        // Without a scope there is no coroutine engine, so launching is an error rather than a
        // silent no-op.
        val engine = coroutineEngine
            ?: throw KBCEngineNotAvailableException("KBCCoroutineEngine", "LanmerelVM")
        engine.handleLaunch(fnIdx, args)
    }

    /**
     * Render composable [composableIdx] through the attached compose engine.
     * Does nothing when no compose engine is attached.
     */
    public fun renderComposable(composableIdx: Int, args: List<Any?> = emptyList()) {
        // Silently skipped when no compose engine was passed or attached.
        composeEngine?.executeComposable(composableIdx, args)
    }

    /**
     * Call bytecode function [fnIdx] synchronously.
     */
    public fun callFunction(fnIdx: Int, args: List<Any?> = emptyList()): Any? =
        execute(fnIdx, args)

    // ── ViewModel resolution ─────────────────────────────────────────────
    /**
     * Return the single [KBCObject] instance for the ViewModel described by
     * [bundle].viewModels[descIdx], creating and initialising it on first call.
     *
     * Subsequent calls with the same [descIdx] return the same instance, ensuring
     * state cohesion across all Composables that share the ViewModel.
     */
    internal fun resolveViewModelInstance(descIdx: Int): KBCObject {
        // A cached instance is returned even if its init function threw on the first call.
        viewModelInstances[descIdx]?.let { return it }

        val desc = bundle.viewModels[descIdx]
        // Descriptors without a type index cannot be instantiated.
        check(desc.typeIndex >= 0) {
            "RESOLVE_VIEWMODEL: descriptor '${desc.name}' (index $descIdx) is a legacy " +
            "string-DSL ViewModel with no type — use the typed @LanmerelViewModel model."
        }

        val obj = heap.allocate(desc.typeIndex, bundle)
        // The instance is cached before its init function runs, so a resolve of the same descIdx
        // made during init returns this object instead of allocating again.
        viewModelInstances[descIdx] = obj

        // A negative index means the descriptor has no init function; when present, the new object
        // is passed as its first register.
        if (desc.initFunctionIndex >= 0) {
            execute(desc.initFunctionIndex, listOf(obj))
        }
        return obj
    }
}
