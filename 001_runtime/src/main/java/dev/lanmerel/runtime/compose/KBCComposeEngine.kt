package dev.lanmerel.runtime.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.NonSkippableComposable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.KBCEngineNotAvailableException
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.coroutines.KBCCoroutineEngine
import dev.lanmerel.runtime.vm.KBCFrame
import dev.lanmerel.runtime.vm.KBCInterpreter
import dev.lanmerel.runtime.vm.KbcFunctionValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Bridges KBC bytecode with real Jetpack Compose.
 *
 * State and remember requests are served directly. Effects, native
 * composable calls and adapter calls are recorded while bytecode runs
 * ([launchedEffect], [disposableEffect], [sideEffect], ...) and hosted by
 * [applyPendingEffects] inside a real composition via LaunchedEffect /
 * DisposableEffect / SideEffect.
 */
class KBCComposeEngine(
    private val bundle: LanmerelBundle,
    private val registry: CapabilityRegistry,
    private val coroutineEngine: KBCCoroutineEngine,
) {
    /**
     * Interpreter bound after construction; every call that runs
     * bytecode goes through it.
     */
    internal var attachedInterpreter: KBCInterpreter? = null

    // Fails clearly when no interpreter has been attached.
    private fun requireInterpreter(): KBCInterpreter =
        attachedInterpreter
            ?: throw KBCEngineNotAvailableException("KBCInterpreter", "KBCComposeEngine")

    // Pending effect actions collected while bytecode runs
    private val pendingEffects = mutableListOf<PendingEffect>()

    // ── Compose-native dispatch ────────────────────────────────────────

    /**
     * Creates a snapshot-backed mutable state holding [initial].
     */
    fun createMutableState(initial: Any?): MutableState<Any?> =
        mutableStateOf(initial)

    // Remember cache keyed by the remember key list
    private val rememberCache = mutableMapOf<Any, Any?>()

    fun remember(
        keys: List<Any?>,
        calculation: () -> Any?,
    ): Any? {
        val key = RememberKey(keys)
        // The cache is not tied to composition, so entries live until `clearRememberCache`.
        // `getOrPut` treats a null value as missing, so a calculation that returns null runs again
        // on every call.
        return rememberCache.getOrPut(key) { calculation() }
    }

    /**
     * This delegates directly to Compose, so reads inside `calculation` are tracked as usual.
     */
    fun derivedStateOf(calculation: () -> Any?): State<Any?> =
        androidx.compose.runtime.derivedStateOf(calculation)

    // ── Effect actions ─────────────────────────────────────────────────

    /**
     * Defers a side effect to composition-time execution.
     */
    fun sideEffect(
        effectFnIdx: Int,
        keys: List<Any?>,
    ) {
        // `keys` is not used. `SideEffect` runs after every successful composition regardless of
        // keys.
        pendingEffects.add(PendingEffect.Side(effectFnIdx))
    }

    /**
     * Defers a `LaunchedEffect` host call with a bridged suspend KBC
     * block as the effect body.
     */
    fun launchedEffect(
        effectFnIdx: Int,
        keys: List<Any?>,
    ) {
        pendingEffects.add(PendingEffect.Launched(effectFnIdx, keys))
    }

    /**
     * Defers a `DisposableEffect` host call.
     */
    fun disposableEffect(
        effectFnIdx: Int,
        keys: List<Any?>,
    ) {
        pendingEffects.add(PendingEffect.Disposable(effectFnIdx, keys))
    }

    /**
     * Queue a Compose adapter call for deferred invocation. Adapter
     * implementations require a @Composable context, so this is
     * deferred to applyPendingEffects.
     */
    fun invokeComposableAdapter(
        adapterId: Short,
        params: KBCParamSet,
    ) {
        pendingEffects.add(PendingEffect.AdapterCall(adapterId, params))
    }

    /**
     * Queues construction of a composable value; it is built at
     * composition time and stored into [regs] at [dst].
     */
    internal fun queueComposableConstruct(
        adapterId: Short,
        params: KBCParamSet,
        regs: Array<Any?>,
        dst: Int,
    ) {
        pendingEffects.add(PendingEffect.ComposableConstruct(adapterId, params, regs, dst))
    }

    /**
     * Native capability composables are queued for composition-time
     * invocation; bytecode composables run immediately.
     */
    fun executeComposable(
        composableIdx: Int,
        args: List<Any?>,
    ) {
        val desc = bundle.composables[composableIdx]
        if (desc.isNativeCapability) {
            pendingEffects.add(
                PendingEffect.ComposableCall(
                    desc.capabilityId,
                    args,
                ),
            )
            // Returning here keeps a native capability from also running as bytecode.
            return
        }
        // KBC composable: invoke the compiled IR function now. Nested
        // effects queue normally; screen execution drains them later.
        val interpreter = requireInterpreter()
        // This runs now. Effects it queues wait for the enclosing drain.
        executeKBCFunction(interpreter, desc.functionIndex, args)
    }

    /**
     * Runs a KBC function from a composable context.
     */
    fun executeComposableFunction(
        functionIndex: Int,
        args: List<Any?>,
    ) {
        // Run immediately; any effects the body queues are drained later.
        val interpreter = requireInterpreter()
        executeKBCFunction(interpreter, functionIndex, args)
    }

    /**
     * Reads a composition-local value through its capability.
     */
    fun readAmbient(ambientCapId: Short): Any? = registry.invoke(ambientCapId, emptyList())

    /**
     * Runs the body function immediately with [keyValue] as its first argument.
     */
    fun key(
        keyValue: Any?,
        bodyFnIdx: Int,
    ) {
        // Run body with keyValue as the arg at slot 0.
        val interpreter = requireInterpreter()
        // `keyValue` lands in register 0 of the body. No Compose key group is created here.
        executeKBCFunction(interpreter, bodyFnIdx, listOf(keyValue))
    }

    /**
     * Collect the flow and expose it as a Compose state. The state is
     * returned immediately with an initial snapshot (MutableState<T>
     * implements State<T>); collection is hosted at composition time.
     */
    fun <T> collectFlowAsComposeState(
        flow: Flow<T>,
        initial: T,
    ): State<T> {
        // A new state is made on each call. Use `rememberFlowState` to keep one across executions.
        val state = mutableStateOf<T>(initial)
        // For StateFlow (which already has a synchronous value), prefer that as
        // the initial value rather than the caller-provided fallback — matches
        // collectAsState() semantics.
        if (flow is StateFlow<T>) state.value = flow.value
        pendingEffects.add(PendingEffect.FlowCollection(flow, state))
        return state
    }

    /**
     * Like [collectFlowAsComposeState], but the state is kept in the
     * remember cache per flow, so repeated executions share it.
     */
    fun <T> rememberFlowState(
        flow: Flow<T>,
        initial: T,
    ): State<T> {
        @Suppress("UNCHECKED_CAST")
        val state =
            remember(listOf(FLOW_STATE_REMEMBER_KEY, flow)) {
                val seed = mutableStateOf<T>(initial)
                if (flow is StateFlow<T>) seed.value = flow.value
                seed
            } as MutableState<T>
        // A collection is queued on every call, even when the state came from the cache.
        // Re-collection is avoided only by `LaunchedEffect` keying on the flow.
        pendingEffects.add(PendingEffect.FlowCollection(flow, state))
        return state
    }

    private companion object {
        private const val FLOW_STATE_REMEMBER_KEY = "lanmerel.collectAsState"
        private const val ITEM_KEY_NON_NULL = "LazyColumn / LazyRow item key must be non-null"
        /**
         * `DRAW_PATH_INDEX` and `DRAW_BLOCK_INDEX` share position 9. They are read from different
         * ops' param sets, so they never meet in one call.
         */
        private const val DRAW_PATH_INDEX = 9
        private const val BRUSH_INDEX = 8
        private const val DRAW_BLOCK_INDEX = 9
        private const val CLIP_PATH_INDEX = 8
        private const val INSET_UNIFORM_INDEX = 7
        private const val INSET_HORIZONTAL_INDEX = 5
        private const val INSET_VERTICAL_INDEX = 6
        private const val DRAW_TEXT_MEASURER_INDEX = 0
        private const val DRAW_TEXT_TEXT_INDEX = 1
        private const val DRAW_TEXT_TOP_LEFT_INDEX = 2
        private const val DRAW_TEXT_STYLE_INDEX = 3
        private const val DRAW_TEXT_OVERFLOW_INDEX = 4
        private const val DRAW_TEXT_SOFT_WRAP_INDEX = 5
        private const val DRAW_TEXT_MAX_LINES_INDEX = 6
        private const val DRAW_TEXT_SIZE_INDEX = 7
        private const val DRAW_TEXT_BLEND_MODE_INDEX = 8
        private val PATH_OP_RANGE = 0x0300..0x030C
        private const val GROUP_KEY_INDEX_SHIFT = 16
        private const val GROUP_KEY_HASH_MASK = 0xFFFF
    }

    // ── Render phase ───────────────────────────────────────────────────

    /**
     * Drains the pending effects collected while bytecode ran and hosts
     * each one in the current composition.
     *
     * Never skipped: the queue is not a Compose input, so on a recomposition with the same engine
     * a skip would leave the effects just queued undrained and the old UI in place.
     */
    @Composable
    @NonSkippableComposable
    fun applyPendingEffects() {
        // The queue is snapshotted and cleared before hosting anything. Effects queued while an
        // effect is hosted are kept for the next drain and do not disturb this loop.
        val toApply = pendingEffects.toList()
        pendingEffects.clear()
        for (eff in toApply) {
            applyEffect(eff)
        }
    }

    /**
     * Run a compiled KBC function as the body of a real Compose
     * child scope (for example `if (...) { ... }`). Any nested deferred
     * effects/composable calls are drained in the same compose shell.
     */
    @Composable
    internal fun executeContentScope(
        fnIdx: Int,
        args: List<Any?> = emptyList(),
    ) {
        val interpreter = requireInterpreter()
        val start = pendingEffects.size
        executeKBCFunction(interpreter, fnIdx, args)
        // Only effects appended after `start` are drained here. Earlier entries belong to the
        // enclosing pass and stay queued for it. The subList view is copied before it is cleared,
        // because clearing the view also empties the copy's source.
        val newEffects = pendingEffects.subList(start, pendingEffects.size).toList()
        pendingEffects.subList(start, pendingEffects.size).clear()
        for (eff in newEffects) applyEffect(eff)
    }

    /**
     * Execute a bytecode `LazyListScope.() -> Unit` content builder
     * against the real [scope]: the first function argument is the scope,
     * captures follow.
     */
    internal fun executeLazyScope(
        fnIdx: Int,
        captures: List<Any?>,
        scope: LazyListScope,
    ) {
        val interpreter = requireInterpreter()
        // Lazy, grid and draw builders take the scope in register 0 with captures after it. Item
        // bodies use the reverse order: captures first, then the item args.
        executeKBCFunction(interpreter, fnIdx, listOf(scope) + captures)
    }

    /** Execute a bytecode `LazyGridScope.() -> Unit` content builder. */
    internal fun executeGridScope(
        fnIdx: Int,
        captures: List<Any?>,
        scope: LazyGridScope,
    ) {
        val interpreter = requireInterpreter()
        executeKBCFunction(interpreter, fnIdx, listOf(scope) + captures)
    }

    /** Execute a bytecode `DrawScope.() -> Unit` block. */
    internal fun executeDrawScope(
        fnIdx: Int,
        captures: List<Any?>,
        drawScope: DrawScope,
    ) {
        val interpreter = requireInterpreter()
        executeKBCFunction(interpreter, fnIdx, listOf(drawScope) + captures)
    }

    /**
     * Like [executeDrawScope] but makes [textMeasurer] the fallback
     * measurer for `drawText` calls that don't pass their own.
     */
    internal fun executeDrawScope(
        fnIdx: Int,
        captures: List<Any?>,
        drawScope: DrawScope,
        textMeasurer: TextMeasurer?,
    ) {
        // This is set before the block runs so `drawText` inside it can fall back to it. It stays
        // set after the call returns.
        currentTextMeasurer = textMeasurer
        executeDrawScope(fnIdx, captures, drawScope)
    }

    private var currentTextMeasurer: TextMeasurer? = null

    /**
     * Evaluate a value-producing receiver method. Supports DrawScope
     * read-only properties and Dp/Sp → px conversions.
     */
    internal fun invokeScopedResult(
        scopedOpId: Short,
        receiver: Any?,
        args: List<Any?>,
    ): Any? =
        when (scopedOpId.toInt()) {
            0x0200 ->
                requireDrawScope(receiver, scopedOpId).size
            0x0201 ->
                requireDrawScope(receiver, scopedOpId).center
            0x0204 ->
                requireDrawScope(receiver, scopedOpId).size.width
            0x0205 ->
                requireDrawScope(receiver, scopedOpId).size.height
            0x0206 ->
                requireDrawScope(receiver, scopedOpId).size.minDimension
            0x0207 ->
                requireDrawScope(receiver, scopedOpId).size.maxDimension
            0x0208 ->
                requireDrawScope(receiver, scopedOpId).center.x
            0x0209 ->
                requireDrawScope(receiver, scopedOpId).center.y
            // These conversions require the arg to be a `Float`. Any other type throws
            // `ClassCastException`, unlike the lenient `argF` used by path ops.
            0x0202 ->
                with(requireDrawScope(
                    receiver,
                    scopedOpId,
                )) { Dp(args[0] as Float).toPx() }
            0x0203 ->
                with(requireDrawScope(
                    receiver,
                    scopedOpId,
                )) { (args[0] as Float).sp.toPx() }
            else ->
                throw KBCEngineNotAvailableException(
                    "value-producing scoped op handler",
                    "INVOKE_SCOPED_RESULT opId=0x${scopedOpId.toUShort().toString(16).uppercase()}",
                )
        }

    private fun requireDrawScope(
        receiver: Any?,
        scopedOpId: Short,
    ): DrawScope =
        receiver as? DrawScope
            ?: throw scopedReceiverMismatch("DrawScope", scopedOpId)

    /**
     * Dispatch a param-rich scoped op: the call's arguments arrive as a
     * [KBCParamSet] and run against the real DrawScope. Transform ops
     * receive a nested draw block as a param.
     */
    internal fun invokeScopedParams(
        scopedOpId: Short,
        receiver: Any?,
        params: KBCParamSet,
    ) {
        val drawScope = requireDrawScope(receiver, scopedOpId)
        when (scopedOpId.toInt()) {
            0x0210 ->
                applyDrawRect(drawScope, params)
            0x0211 ->
                applyDrawCircle(drawScope, params)
            0x0212 ->
                applyDrawLine(drawScope, params)
            0x0213 ->
                applyDrawArc(drawScope, params)
            0x0214 ->
                applyDrawRoundRect(drawScope, params)
            0x0215 ->
                applyDrawOval(drawScope, params)
            0x0216 ->
                applyDrawPath(drawScope, params)
            0x0217 ->
                applyDrawText(drawScope, params)
            else -> applyTransform(scopedOpId, drawScope, params)
        }
    }

    private fun applyTransform(
        scopedOpId: Short,
        drawScope: DrawScope,
        params: KBCParamSet,
    ) {
        when (scopedOpId.toInt()) {
            0x0220 ->
                applyRotate(drawScope, params)
            0x0221 ->
                applyScale(drawScope, params)
            0x0222 ->
                applyTranslate(drawScope, params)
            0x0223 ->
                applyInset(drawScope, params)
            0x0224 ->
                applyClipRect(drawScope, params)
            0x0225 ->
                applyClipPath(drawScope, params)
            else ->
                throw KBCEngineNotAvailableException(
                    "param-rich scoped op handler",
                    "INVOKE_SCOPED_PARAMS opId=0x${scopedOpId.toUShort().toString(16).uppercase()}",
                )
        }
    }

    private fun applyDrawPath(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        // Without a path, nothing is drawn. A brush in `BRUSH_INDEX` takes precedence over the
        // color in param 0.
        val path = p.getPath(DRAW_PATH_INDEX) ?: return
        val alpha = p.getFloat(3, 1f)
        val style = p.getDrawStyle(4)
        val brush = p.getBrushOrNull(BRUSH_INDEX)
        if (brush != null) {
            scope.drawPath(path, brush, alpha, style)
        } else {
            scope.drawPath(path, p.getColor(0), alpha, style)
        }
    }

    private fun applyDrawText(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        // A measurer passed in param 0 wins. Otherwise the one set by the four-argument
        // `executeDrawScope` is used. With neither, the text is silently not drawn.
        val measurer = p.getTextMeasurerOrNull(DRAW_TEXT_MEASURER_INDEX) ?: currentTextMeasurer ?: return
        with(scope) {
            drawText(
                textMeasurer = measurer,
                text = p.getString(DRAW_TEXT_TEXT_INDEX),
                topLeft = p.getOffset(DRAW_TEXT_TOP_LEFT_INDEX),
                style = p.getTextStyle(DRAW_TEXT_STYLE_INDEX),
                overflow = p.getTextOverflow(DRAW_TEXT_OVERFLOW_INDEX),
                softWrap = p.getBool(DRAW_TEXT_SOFT_WRAP_INDEX, true),
                maxLines = p.getInt(DRAW_TEXT_MAX_LINES_INDEX, Int.MAX_VALUE),
                size = p.getSize(DRAW_TEXT_SIZE_INDEX),
                blendMode =
                    p.getBlendMode(
                        DRAW_TEXT_BLEND_MODE_INDEX,
                        DrawScope.DefaultBlendMode,
                    ),
            )
        }
    }

    private fun applyRotate(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        // With no nested draw block, the transform and its content are skipped entirely.
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        val degrees = p.getFloat(1)
        val pivot = p.getOffset(2, scope.center)
        scope.rotate(degrees, pivot) { block(this) }
    }

    private fun applyScale(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        val sx = p.getFloat(1, 1f)
        // When only one factor is given, the vertical factor copies it, so scale(2f) scales both
        // axes by 2.
        val sy = p.getFloat(2, sx)
        val pivot = p.getOffset(3, scope.center)
        scope.scale(sx, sy, pivot) { block(this) }
    }

    private fun applyTranslate(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        val left = p.getFloat(1, 0f)
        val top = p.getFloat(2, 0f)
        scope.translate(left, top) { block(this) }
    }

    private fun applyInset(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        // NaN marks a parameter that was not passed. The precedence is uniform, then
        // horizontal/vertical, then the four sides. With only horizontal = 4, the inset is (4, 0).
        val uniform = p.getFloat(INSET_UNIFORM_INDEX, Float.NaN)
        val horizontal = p.getFloat(INSET_HORIZONTAL_INDEX, Float.NaN)
        val vertical = p.getFloat(INSET_VERTICAL_INDEX, Float.NaN)
        when {
            !uniform.isNaN() -> scope.inset(uniform) { block(this) }
            !horizontal.isNaN() || !vertical.isNaN() -> {
                scope.inset(
                    if (horizontal.isNaN()) 0f else horizontal,
                    if (vertical.isNaN()) 0f else vertical,
                ) { block(this) }
            }
            else -> {
                // With no uniform or axis value, params 1–4 are the left, top, right and bottom
                // insets, and each defaults to 0.
                scope.inset(
                    p.getFloat(1, 0f),
                    p.getFloat(2, 0f),
                    p.getFloat(3, 0f),
                    p.getFloat(4, 0f),
                ) { block(this) }
            }
        }
    }

    private fun applyClipRect(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        scope.clipRect(
            left = p.getFloat(1, 0f),
            top = p.getFloat(2, 0f),
            right = p.getFloat(3, scope.size.width),
            bottom = p.getFloat(4, scope.size.height),
            clipOp = ClipOp.Intersect,
        ) { block(this) }
    }

    private fun applyClipPath(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val block = p.getDrawBlock(DRAW_BLOCK_INDEX) ?: return
        // A clip without a path is skipped, and so is its content.
        val path = p.getPath(CLIP_PATH_INDEX) ?: return
        scope.clipPath(path, clipOp = ClipOp.Intersect) {
            block(this)
        }
    }

    /**
     * This matches the DrawScope default: the area from `topLeft` to the far corner. On a 100×80
     * scope with topLeft (10, 20), the size is 90×60.
     */
    private fun drawSizeFrom(
        scope: DrawScope,
        topLeft: Offset,
    ) = Size(
        scope.size.width - topLeft.x,
        scope.size.height - topLeft.y,
    )

    private fun applyDrawRect(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val topLeft = p.getOffset(1)
        scope.drawRect(
            color = p.getColor(0),
            topLeft = topLeft,
            size = p.getSize(2, drawSizeFrom(scope, topLeft)),
            alpha = p.getFloat(3, 1f),
            style = p.getDrawStyle(4),
        )
    }

    private fun applyDrawOval(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val topLeft = p.getOffset(1)
        scope.drawOval(
            color = p.getColor(0),
            topLeft = topLeft,
            size = p.getSize(2, drawSizeFrom(scope, topLeft)),
            alpha = p.getFloat(3, 1f),
            style = p.getDrawStyle(4),
        )
    }

    private fun applyDrawCircle(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        scope.drawCircle(
            color = p.getColor(0),
            radius = p.getFloat(1, scope.size.minDimension / 2f),
            center = p.getOffset(2, scope.center),
            alpha = p.getFloat(3, 1f),
            style = p.getDrawStyle(4),
        )
    }

    private fun applyDrawLine(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        scope.drawLine(
            color = p.getColor(0),
            start = p.getOffset(1),
            end = p.getOffset(2),
            strokeWidth = p.getFloat(3, 0f),
            cap = p.getStrokeCap(4),
            alpha = p.getFloat(6, 1f),
        )
    }

    private fun applyDrawArc(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val topLeft = p.getOffset(4)
        scope.drawArc(
            color = p.getColor(0),
            startAngle = p.getFloat(1),
            sweepAngle = p.getFloat(2),
            useCenter = p.getBool(3),
            topLeft = topLeft,
            size = p.getSize(5, drawSizeFrom(scope, topLeft)),
            alpha = p.getFloat(6, 1f),
            style = p.getDrawStyle(7),
        )
    }

    private fun applyDrawRoundRect(
        scope: DrawScope,
        p: KBCParamSet,
    ) {
        val topLeft = p.getOffset(1)
        scope.drawRoundRect(
            color = p.getColor(0),
            topLeft = topLeft,
            size = p.getSize(2, drawSizeFrom(scope, topLeft)),
            cornerRadius = p.getCornerRadius(3),
            alpha = p.getFloat(4, 1f),
            style = p.getDrawStyle(5),
        )
    }

    /**
     * Dispatch a scoped-lambda op onto the concrete scope object
     * ([receiver]): Path builder ops, LazyListScope ops (0x0001–0x0004)
     * and LazyGridScope ops (0x0100–0x0102).
     */
    internal fun invokeScoped(
        scopedOpId: Short,
        receiver: Any?,
        args: List<Any?>,
    ) {
        // Path ops are matched by range before the `when`. The range is inclusive and must cover
        // exactly the branches in `applyPathOp`.
        if (scopedOpId.toInt() in PATH_OP_RANGE) {
            applyPathOp(scopedOpId, receiver, args)
            return
        }
        when (scopedOpId.toInt()) {
            0x0001 ->
                applyLazyItem(requireListScope(receiver, scopedOpId), args)
            0x0002 ->
                applyLazyItems(requireListScope(receiver, scopedOpId), args)
            0x0003 ->
                applyLazyItemsIndexed(requireListScope(receiver, scopedOpId), args)
            0x0004 ->
                applyLazyStickyHeader(requireListScope(receiver, scopedOpId), args)
            0x0100 ->
                applyGridItem(requireGridScope(receiver, scopedOpId), args)
            0x0101 ->
                applyGridItems(requireGridScope(receiver, scopedOpId), args)
            0x0102 ->
                applyGridItemsIndexed(requireGridScope(receiver, scopedOpId), args)
            else ->
                throw KBCEngineNotAvailableException(
                    "scoped op handler",
                    "INVOKE_SCOPED opId=0x${scopedOpId.toUShort().toString(16).uppercase()}",
                )
        }
    }

    /**
     * Apply a Path builder op to the concrete [Path] receiver. Args follow
     * the positional shape of each Path method; floats are extracted
     * defensively from any numeric value.
     */
    private fun applyPathOp(
        scopedOpId: Short,
        receiver: Any?,
        args: List<Any?>,
    ) {
        val p =
            receiver as? Path
                ?: throw scopedReceiverMismatch("Path", scopedOpId)
        when (scopedOpId.toInt()) {
            0x0300 ->
                p.moveTo(argF(args, 0), argF(args, 1))
            0x0301 ->
                p.relativeMoveTo(argF(args, 0), argF(args, 1))
            0x0302 ->
                p.lineTo(argF(args, 0), argF(args, 1))
            0x0303 ->
                p.relativeLineTo(argF(args, 0), argF(args, 1))
            0x0304 ->
                p.quadraticTo(argF(args, 0), argF(args, 1), argF(args, 2), argF(args, 3))
            0x0305 ->
                p.relativeQuadraticTo(argF(args, 0), argF(args, 1), argF(args, 2), argF(args, 3))
            0x0306 ->
                p.cubicTo(argF(args, 0), argF(args, 1), argF(args, 2), argF(args, 3), argF(args, 4), argF(args, 5))
            0x0307 ->
                p.relativeCubicTo(
                    argF(args, 0),
                    argF(args, 1),
                    argF(args, 2),
                    argF(args, 3),
                    argF(args, 4),
                    argF(args, 5),
                )
            // If the first arg is not a `Rect`, the op is skipped. `forceMoveTo` defaults to
            // false.
            0x0308 ->
                (args.getOrNull(0) as? Rect)?.let {
                    p.arcTo(
                        it,
                        argF(args, 1),
                        argF(args, 2),
                        args.getOrNull(3) as? Boolean ?: false,
                    )
                }
            0x0309 ->
                (args.getOrNull(0) as? Rect)?.let { p.addRect(it) }
            0x030A ->
                (args.getOrNull(0) as? Rect)?.let { p.addOval(it) }
            0x030B ->
                p.close()
            0x030C ->
                p.reset()
            else ->
                throw scopedReceiverMismatch("Path", scopedOpId)
        }
    }

    /**
     * A missing or non-numeric arg becomes 0f, and any Number is widened or narrowed, e.g. Int 3
     * becomes 3f.
     */
    private fun argF(
        args: List<Any?>,
        i: Int,
    ): Float = (args.getOrNull(i) as? Number)?.toFloat() ?: 0f

    @Throws(KBCEngineNotAvailableException::class)
    private fun requireListScope(
        receiver: Any?,
        scopedOpId: Short,
    ): LazyListScope =
        receiver as? LazyListScope
            ?: throw scopedReceiverMismatch("LazyListScope", scopedOpId)

    @Throws(KBCEngineNotAvailableException::class)
    private fun requireGridScope(
        receiver: Any?,
        scopedOpId: Short,
    ): LazyGridScope =
        receiver as? LazyGridScope
            ?: throw scopedReceiverMismatch("LazyGridScope", scopedOpId)

    private fun scopedReceiverMismatch(
        expected: String,
        scopedOpId: Short,
    ): KBCEngineNotAvailableException =
        KBCEngineNotAvailableException(
            expected,
            "INVOKE_SCOPED opId=0x${scopedOpId.toUShort().toString(16).uppercase()}",
        )

    // ── LazyListScope bridging ─────────────────────────────────────────
    //
    // Each item body is a [KbcFunctionValue] that runs per item at
    // composition time inside the real item scope.

    private fun applyLazyItem(
        scope: LazyListScope,
        a: List<Any?>,
    ) {
        // The body must be a `KbcFunctionValue`, or the cast throws. Key and content type are
        // optional trailing args.
        val body = a[0] as KbcFunctionValue
        scope.item(key = a.getOrNull(1), contentType = a.getOrNull(2)) {
            lazyItemContent(this, body, emptyList())
        }
    }

    private fun applyLazyItems(
        scope: LazyListScope,
        a: List<Any?>,
    ) {
        // Positions are items, body, then the optional key and content type selectors.
        val items = resolveItemList(a[0])
        val body = a[1] as KbcFunctionValue
        val keyFn = keySelector(a.getOrNull(2))
        val ctFn = contentTypeSelector(a.getOrNull(3))
        scope.items(
            items,
            key = keyFn,
            contentType = ctFn,
        ) { item ->
            lazyItemContent(this, body, listOf(item))
        }
    }

    private fun applyLazyItemsIndexed(
        scope: LazyListScope,
        a: List<Any?>,
    ) {
        val items = resolveItemList(a[0])
        val body = a[1] as KbcFunctionValue
        val keyFn = indexedKeySelector(a.getOrNull(2))
        val ctFn = indexedContentTypeSelector(a.getOrNull(3))
        scope.itemsIndexed(
            items,
            key = keyFn,
            contentType = ctFn,
        ) { index, item ->
            lazyItemContent(this, body, listOf(index, item))
        }
    }

    private fun applyLazyStickyHeader(
        scope: LazyListScope,
        a: List<Any?>,
    ) {
        val body = a[0] as KbcFunctionValue
        scope.stickyHeader(key = a.getOrNull(1), contentType = a.getOrNull(2)) {
            lazyItemContent(this, body, emptyList())
        }
    }

    // ── LazyGridScope bridging ─────────────────────────────────────────
    //
    // Mirrors the LazyColumn section above. GridItemSpan is not bridged;
    // grid item / items / itemsIndexed accept key + contentType only and
    // use the default span.

    private fun applyGridItem(
        scope: LazyGridScope,
        a: List<Any?>,
    ) {
        val body = a[0] as KbcFunctionValue
        scope.item(
            key = a.getOrNull(1),
            contentType = a.getOrNull(2),
        ) {
            gridItemContent(this, body, emptyList())
        }
    }

    private fun applyGridItems(
        scope: LazyGridScope,
        a: List<Any?>,
    ) {
        val items = resolveItemList(a[0])
        val body = a[1] as KbcFunctionValue
        val keyFn = keySelector(a.getOrNull(2))
        val ctFn = contentTypeSelector(a.getOrNull(3))
        scope.items(
            items,
            key = keyFn,
            span = null,
            contentType = ctFn,
        ) { item ->
            gridItemContent(this, body, listOf(item))
        }
    }

    private fun applyGridItemsIndexed(
        scope: LazyGridScope,
        a: List<Any?>,
    ) {
        val items = resolveItemList(a[0])
        val body = a[1] as KbcFunctionValue
        val keyFn = indexedKeySelector(a.getOrNull(2))
        val ctFn = indexedContentTypeSelector(a.getOrNull(3))
        scope.itemsIndexed(
            items,
            key = keyFn,
            span = null,
            contentType = ctFn,
        ) { index, item ->
            gridItemContent(this, body, listOf(index, item))
        }
    }

    /** Run an item-content lambda inside a real per-item LazyItemScope. */
    @Composable
    private fun lazyItemContent(
        itemScope: LazyItemScope,
        fn: KbcFunctionValue,
        itemArgs: List<Any?>,
    ) {
        // The item scope is exposed through `LocalKBCLayoutScope` so bytecode in the body can
        // reach it.
        CompositionLocalProvider(LocalKBCLayoutScope provides itemScope) {
            renderScopedContent(fn, itemArgs)
        }
    }

    /** Run an item-content lambda inside a real per-item LazyGridItemScope,
     * exposed through [LocalKBCLayoutScope] for the lifetime of the body. */
    @Composable
    private fun gridItemContent(
        itemScope: LazyGridItemScope,
        fn: KbcFunctionValue,
        itemArgs: List<Any?>,
    ) {
        CompositionLocalProvider(LocalKBCLayoutScope provides itemScope) {
            renderScopedContent(fn, itemArgs)
        }
    }

    @Composable
    private fun renderScopedContent(
        fn: KbcFunctionValue,
        itemArgs: List<Any?>,
    ) {
        // Scoped content runs inside the per-item slot lambda at
        // composition time, so any pending Compose effects the body
        // registers would otherwise sit unread in [pendingEffects]. Route
        // through [executeContentScope], which drives the body and then
        // drains the just-emitted effects in the same composition shell.
        executeContentScope(fn.fnIdx, fn.captures + itemArgs)
    }

    // ── items helpers ──────────────────────────────────────────────────

    /** A real `List` iterates per element; null is empty; any other value is one item. */
    private fun resolveItemList(value: Any?): List<Any?> =
        when (value) {
            is List<*> -> value
            // A null source produces no items, and a non-list value becomes a single item.
            null -> emptyList()
            else -> listOf(value)
        }

    /** Selector lambdas take `(item)` for key/contentType and
     *  `(index, item)` for the Indexed variants; non-function values are ignored. */
    private fun keySelector(fnValue: Any?): ((Any?) -> Any)? {
        val fn = fnValue as? KbcFunctionValue ?: return null
        // A key selector that returns null throws, because lazy layouts require non-null keys.
        // Without a selector, null is returned and Compose uses positional keys.
        return { item -> invokeSelector(fn, listOf(item)) ?: throw IllegalArgumentException(ITEM_KEY_NON_NULL) }
    }

    private fun contentTypeSelector(fnValue: Any?): (Any?) -> Any? {
        val fn = fnValue as? KbcFunctionValue
        // Without a selector, every item gets a null content type.
        return if (fn != null) { item -> invokeSelector(fn, listOf(item)) } else { _ -> null }
    }

    private fun indexedKeySelector(fnValue: Any?): ((Int, Any?) -> Any)? {
        val fn = fnValue as? KbcFunctionValue ?: return null
        return { index, item ->
            invokeSelector(fn, listOf(index, item)) ?: throw IllegalArgumentException(ITEM_KEY_NON_NULL)
        }
    }

    private fun indexedContentTypeSelector(fnValue: Any?): (Int, Any?) -> Any? {
        val fn = fnValue as? KbcFunctionValue
        return if (fn != null) { index, item -> invokeSelector(fn, listOf(index, item)) } else { _, _ -> null }
    }

    /**
     * Selectors run bytecode synchronously whenever the lazy layout asks for an item's key or
     * content type.
     */
    private fun invokeSelector(
        fn: KbcFunctionValue,
        args: List<Any?>,
    ): Any? {
        val interpreter = requireInterpreter()
        return executeKBCFunction(interpreter, fn.fnIdx, fn.captures + args)
    }

    // Never skipped on an equal effect, so an equal Side effect still runs after every composition.
    @Composable
    @NonSkippableComposable
    private fun applyEffect(effect: PendingEffect) {
        val interpreter = attachedInterpreter
        // This engine becomes the interpreter's active engine while the effect is hosted, and the
        // previous one is put back afterwards. This means bytecode started from here queues into
        // this engine.
        val prevEngine = interpreter?.composeEngine
        interpreter?.composeEngine = this

        when (effect) {
            is PendingEffect.Side -> applySideEffect(effect)

            is PendingEffect.Launched -> applyLaunchedEffect(effect)

            is PendingEffect.Disposable -> applyDisposableEffect(effect)

            is PendingEffect.FlowCollection<*> -> applyFlowCollection(effect)

            is PendingEffect.ComposableCall -> applyComposableCall(effect)

            is PendingEffect.AdapterCall -> applyAdapterCall(effect)

            is PendingEffect.ComposableConstruct -> applyComposableConstruct(effect)
        }

        interpreter?.composeEngine = prevEngine
    }

    fun clearRememberCache() {
        // After clearing, every remember calculation runs again on its next call, including flow
        // states.
        rememberCache.clear()
    }

    @Composable
    @NonSkippableComposable
    private fun applySideEffect(effect: PendingEffect.Side) {
        val interpreter = requireInterpreter()
        val sideHostCallback =
            remember(this, interpreter, effect) {
                {
                    executeKBCFunction(
                        interpreter,
                        effect.effectFnIdx,
                        emptyList(),
                    )
                    Unit
                }
            }
        SideEffect(sideHostCallback)
    }

    @Composable
    private fun applyLaunchedEffect(effect: PendingEffect.Launched) {
        val effectFnIdx = effect.effectFnIdx
        // The bridge is remembered only on the engine and function index. Restarts come from the
        // effect keys passed to `LaunchedEffect`, not from this remember.
        val hostBridge =
            remember<suspend CoroutineScope.() -> Unit>(this, effectFnIdx) {
                {
                    coroutineEngine.executeSuspendFunction(effectFnIdx)
                }
            }
        // Up to three keys use the fixed-arity overloads, and larger counts use the vararg form.
        // With zero keys, `Unit` is the key, so the effect starts once and never restarts while it
        // stays in composition.
        when (effect.keys.size) {
            // `Unit` is a constant key, so the effect has no restart trigger.
            0 -> LaunchedEffect(Unit, hostBridge)
            1 -> LaunchedEffect(effect.keys[0], hostBridge)
            2 -> LaunchedEffect(effect.keys[0], effect.keys[1], hostBridge)
            3 ->
                LaunchedEffect(
                    effect.keys[0],
                    effect.keys[1],
                    effect.keys[2],
                    hostBridge,
                )
            else -> LaunchedEffect(*effect.keys.toTypedArray(), block = hostBridge)
        }
    }

    @Composable
    private fun applyDisposableEffect(effect: PendingEffect.Disposable) {
        val interpreter = requireInterpreter()
        val setupFnIdx = effect.effectFnIdx
        // The cleanup body is always the function directly after the setup function in the bundle.
        // If a function is inserted between them, `onDispose` runs the wrong code.
        val cleanupFnIdx = effect.effectFnIdx + 1
        val hostBridge =
            remember<DisposableEffectScope.() -> DisposableEffectResult>(
                this,
                interpreter,
                setupFnIdx,
                cleanupFnIdx,
            ) {
                {
                    executeKBCFunction(interpreter, setupFnIdx, emptyList())
                    // Cleanup runs when the keys change or the effect leaves composition.
                    onDispose {
                        executeKBCFunction(interpreter, cleanupFnIdx, emptyList())
                    }
                }
            }
        // The key handling matches `applyLaunchedEffect`: zero keys means setup runs once and
        // cleanup runs only when the effect leaves composition.
        when (effect.keys.size) {
            0 -> DisposableEffect(Unit, hostBridge)
            1 -> DisposableEffect(effect.keys[0], hostBridge)
            2 -> DisposableEffect(effect.keys[0], effect.keys[1], hostBridge)
            3 ->
                DisposableEffect(
                    effect.keys[0],
                    effect.keys[1],
                    effect.keys[2],
                    hostBridge,
                )
            else -> DisposableEffect(*effect.keys.toTypedArray(), effect = hostBridge)
        }
    }

    @Composable
    private fun applyComposableCall(effect: PendingEffect.ComposableCall) {
        // Native capabilities run only here, inside composition.
        registry.invokeComposable(effect.capabilityId, effect.args)
    }

    @Composable
    private fun applyAdapterCall(effect: PendingEffect.AdapterCall) {
        val interpreter = requireInterpreter()
        val adapterRegistry = interpreter.adapterRegistry
        // Adapters run here because their implementations need a `@Composable` context.
        adapterRegistry.invoke(effect.adapterId, effect.params)
    }

    @Composable
    private fun applyComposableConstruct(effect: PendingEffect.ComposableConstruct) {
        val interpreter = requireInterpreter()
        val composableCtorRegistry = interpreter.constructorRegistry
        // The result is written into the caller's register array only when this effect is hosted.
        // Until the drain runs, `regs[dst]` still holds its earlier value.
        effect.regs[effect.dst] =
            composableCtorRegistry.constructComposable(
                effect.adapterId,
                effect.params,
            )
    }

    @Composable
    private fun <T> applyFlowCollection(effect: PendingEffect.FlowCollection<T>) {
        val flow = effect.flow
        val state = effect.state
        val flowHostBridge =
            remember<suspend CoroutineScope.() -> Unit>(flow, state) {
                {
                    // `collect` suspends until the flow completes or the effect is cancelled.
                    flow.collect { state.value = it }
                }
            }
        // Key on the flow instance so collection only restarts when the
        // flow instance changes across recompositions.
        LaunchedEffect(flow, flowHostBridge)
    }

    // ── Internal helpers ───────────────────────────────────────────────

    /**
     * Runs [block] with this engine as the interpreter's active compose
     * engine and restores the caller's engine afterwards, so a nested body
     * never leaves a stale engine behind.
     */
    private inline fun <R> withActiveEngine(
        interpreter: KBCInterpreter,
        block: () -> R,
    ): R {
        // The previous engine may be null, and it is restored as-is.
        val previous = interpreter.composeEngine
        interpreter.composeEngine = this
        return try {
            block()
        } finally {
            interpreter.composeEngine = previous
        }
    }

    /**
     * Executes the bundle function [functionIndex] on [interpreter] with
     * [args] in its first registers; missing parameters default to 0 and
     * the remaining locals to null.
     */
    private fun executeKBCFunction(
        interpreter: KBCInterpreter,
        functionIndex: Int,
        args: List<Any?>,
    ): Any? {
        val target = bundle.functions[functionIndex]
        val regCount = target.localCount
        val regs =
            Array(regCount) { i ->
                when {
                    i < args.size -> args[i]
                    // Registers are filled in order: supplied args first, then 0 for any declared
                    // parameter the caller left out, then null for the remaining locals. With
                    // parameterCount 3, localCount 5 and one arg `a`, the registers are [a, 0, 0,
                    // null, null]. Args beyond localCount are dropped without error.
                    i < target.parameterCount -> 0 // default for missing params
                    else -> null
                }
            }
        val frame = KBCFrame(functionIndex, regs)
        // The engine swap is undone in `finally`, so a throwing function still leaves the
        // interpreter's previous engine in place.
        return withActiveEngine(interpreter) {
            interpreter.execute(frame)
        }
    }
}
