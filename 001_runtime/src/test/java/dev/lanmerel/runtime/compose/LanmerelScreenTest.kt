/*
 * Runs LanmerelScreen end to end under Robolectric Compose tests. Each test first calls
 * hostRuntime, which initializes the runtime and registers adapters, a constructor and
 * capabilities under the ids declared below. It then builds a bundle with KtxBuilder whose
 * bytecode names those same ids, sets it as content and waits for text or pixels to appear. The
 * private Code and KtxBuilder helpers at the end emit the operand layouts every test shares, so an
 * encoding change belongs there. The log list and flow are per-instance state: capabilities and
 * the constructor write them, and assertions read them back.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertHeightIsEqualTo
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.assertTopPositionInRootIsEqualTo
import androidx.compose.ui.test.assertWidthIsEqualTo
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.bundle.LanmerelBundleSource
import dev.lanmerel.testing.Bytes
import dev.lanmerel.testing.Code
import dev.lanmerel.testing.KtxBuilder
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Adapter ids, used both for registration in hostRuntime and as the u16 operand that call() emits;
 * the two sides must stay in step.
 */
private const val TEXT = 1
private const val COLUMN = 2
private const val LAZY = 3
private const val GRID = 4
private const val CANVAS = 5
private const val NATIVE_HOST = 6
private const val RESOURCE_TEXT = 7
/**
 * Constructor id that CONSTRUCT_JVM names in the Lists test.
 */
private const val LABEL_CONSTRUCTOR = 20
/**
 * Capability ids are Short because the registry takes Short; the bytecode side widens them with
 * toInt() before emitting u16.
 */
private const val LOG: Short = 0x40
private const val FLOW: Short = 0x41
private const val NATIVE_CAPABILITY: Short = 0x42

/** LanmerelScreen showing bundles through adapters, capabilities and resolvers registered as a host's generated code would. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class LanmerelScreenTest {
    /**
     * Written by the LOG capability and the label constructor. Assertions count entries by name,
     * which works because JUnit makes a fresh instance for every test.
     */
    private val log = mutableListOf<String>()
    /**
     * Served by the FLOW capability; the Effects test sets it to "world" and expects the collected
     * state to recompose.
     */
    private val flow = MutableStateFlow<Any?>("hello")
    /**
     * Returned by the color resolver for "brand"; both a pixel check and a text-style check
     * compare against it.
     */
    private val brand = Color(0xFF00AA00)

    /**
     * Every test calls this before setContent, so all registrations exist before the screen first
     * composes.
     */
    private fun hostRuntime() {
        val context = RuntimeEnvironment.getApplication()
        val runtime = LanmerelRuntime.initialize(
            context,
            LanmerelConfig(
                typographyResolver = { id -> if (id == 3.toByte()) TextStyle(fontSize = 30.sp) else TextStyle.Default },
                stringResolver = MapBackedKBCStringResolver.Builder(context)
                    .register("greeting", context.resources.getIdentifier("greeting", "string", context.packageName)).build(),
                colorResolver = MapBackedKBCColorResolver.Builder().register("brand") { brand }.build(),
            ),
        )
        fun adapter(id: Int, body: @Composable (KBCParamSet) -> Unit) =
            runtime.adapterRegistry.register(KBCComposableAdapter(id.toShort(), "test.Adapter$id", 3, body))
        // Slot 0 is the text and slot 1 the modifier.
        adapter(TEXT) { p -> BasicText(p.getString(0), p.getModifier(1)) }
        // Slot 1 is an optional content slot; when it is null, the column is empty.
        adapter(COLUMN) { p -> Column(p.getModifier(0)) { p.getContentSlot(1)?.invoke() } }
        // The function reference in slot 1 runs with no arguments against the LazyListScope
        // receiver; the grid and canvas adapters below do the same with their own scopes.
        adapter(LAZY) { p -> LazyColumn(p.getModifier(0)) { p.engine.executeLazyScope(p.function(1), emptyList(), this) } }
        adapter(GRID) { p ->
            LazyVerticalGrid(GridCells.Fixed(2), p.getModifier(0)) { p.engine.executeGridScope(p.function(1), emptyList(), this) }
        }
        adapter(CANVAS) { p -> Canvas(p.getModifier(0)) { p.engine.executeDrawScope(p.function(1), emptyList(), this) } }
        // Renders an entry of the bundle's composable table as a host renderer does: a native one is queued, then hosted by the drain.
        adapter(NATIVE_HOST) { p -> p.vm!!.renderComposable(p.getInt(0), listOf(p.getString(1))); p.engine.applyPendingEffects() }
        // Slot 0 is a string key. The text falls back to "unresolved" when there is no resolver or
        // it returns null. The style comes from slot 1, with its color replaced by slot 2.
        adapter(RESOURCE_TEXT) { p ->
            BasicText(p.stringResolver?.resolve(p.getString(0)) ?: "unresolved", style = p.getTextStyle(1).copy(color = p.getColor(2)))
        }
        // remember keeps the label for the call site, so the Lists test sees exactly one "made
        // label" however often it recomposes.
        runtime.constructorRegistry.register(
            KBCComposableConstructorAdapter(LABEL_CONSTRUCTOR.toShort(), "test.rememberLabel", 1) { p ->
                remember { "made ${p.getString(0)}".also { log += it } }
            },
        )
        // LOG appends its first argument to log, FLOW hands out the shared flow, and
        // NATIVE_CAPABILITY renders "native " plus its first argument.
        runtime.capabilityRegistry.register(LOG) { args -> log += args[0] as String }
            .registerFlow(FLOW) { flow }
            .registerComposable(NATIVE_CAPABILITY) { args -> BasicText("native ${args[0]}") }
    }

    @Test
    fun modifierTableOpsDecorateAdaptersAndClickableRunsBytecodeThatRecomposes() = runComposeUiTest {
        hostRuntime()
        val bundle = KtxBuilder().apply {
            entry("Taps", function("Taps") {
                // Functions are indexed in definition order: Taps 0, newCount 1, content 2, onTap
                // 3. The count state lands in register 0, made by function 1.
                rememberCount(0, 1)
                // The content closure captures register 0, so content and the clickable both reach
                // the same state.
                call(COLUMN, { vModifier(0) }, { vClosure(2, 0) })
            })
            // Wraps 0 in compose state and returns it, the value remembered under "count".
            function("newCount") { op("LOAD_INT", 0).i32(0); op("COMPOSE_STATE", 1, 0); op("RETURN", 1) }
            // Reads the captured state and prefixes "Taps: ", so the text changes after every
            // click.
            function("content", params = 1) {
                invoke(1, 0, "getValue")
                op("LOAD_STRING", 2); str("Taps: ")
                op("STRING_CONCAT", 3, 2, 2, 1)
                // The inner column carries modifier 1, the clickable swatch.
                call(COLUMN, { vModifier(1) })
                call(TEXT, { vReg(3) })
            }
            // Reads the state, adds 1 and writes it back; the write is what makes the screen
            // recompose to "Taps: 1".
            function("onTap", params = 1) {
                invoke(1, 0, "getValue")
                op("LOAD_INT", 2).i32(1); op("ADD_INT", 1, 1, 2)
                invoke(3, 0, "setValue", 1)
            }
            modifierTable = Bytes().u16(2)
                // box: testTag, background by hex, then padding (painted, since background comes first)
                .u8(3, 0x16).utf("box").u8(0x0B).utf("#FF0000").u8(0, 0x02).f32(10f)
                // swatch: testTag, size, background by ColorRef, clickable(fn 3, no ripple, captures register 0)
                .u8(4, 0x16).utf("swatch").u8(0x08, 3).f32(20f).f32(20f).u8(0x0C).utf("brand").u8(0, 0x0F).u16(3).u8(1, 1, 0)
                .bytes()
        }.build()
        // An empty fallback means any visible text must come from the bundle.
        setContent { LanmerelScreen("Taps", LanmerelBundleSource.Raw(bundle), fallback = {}) }
        // awaitText polls because the bundle's content is not guaranteed to be on screen the
        // moment setContent returns.
        awaitText("Taps: 0")
        // The swatch sits 10dp in from the root on both axes because it lives inside the padded
        // box.
        onNodeWithTag("swatch").assertWidthIsEqualTo(20.dp).assertHeightIsEqualTo(20.dp)
            .assertLeftPositionInRootIsEqualTo(10.dp).assertTopPositionInRootIsEqualTo(10.dp)
        // Pixel (1, 1) falls inside the box's padding, so it shows the red background; (5, 5)
        // falls inside the 20dp swatch.
        assertEquals(Color.Red, onNodeWithTag("box").captureToImage().toPixelMap()[1, 1])
        assertEquals(brand, onNodeWithTag("swatch").captureToImage().toPixelMap()[5, 5])
        // Two clicks in a row show that the captured state persists between taps.
        onNodeWithTag("swatch").performClick()
        awaitText("Taps: 1")
        onNodeWithTag("swatch").performClick()
        awaitText("Taps: 2")
    }

    @Test
    fun lazyListGridCanvasAndComposableConstructorRunInsideComposition() = runComposeUiTest {
        hostRuntime()
        val bundle = KtxBuilder().apply {
            // Function indices: Lists 0, column 1, the two builders 2 and 3, item 4, draw 5.
            entry("Lists", function("Lists") {
                // Builds the label with one argument, "label". Only the resulting log entry is
                // checked; register 0 is not read again.
                op("CONSTRUCT_JVM", 0).u16(LABEL_CONSTRUCTOR).u8(1, 0); vStr("label")
                call(COLUMN, { u8(0) }, { vFn(1) })
            })
            function("column") {
                call(LAZY, { vModifier(0) }, { vFn(2) })
                call(GRID, { vModifier(0) }, { vFn(3) })
                call(CANVAS, { vModifier(1) }, { vFn(5) })
            }
            // The first builder fills the lazy list scope and the second the grid scope; both
            // render each string through item (function 4).
            contentBuilder(scopedOp = 0x0002, itemFunction = 4, "Alpha", "Beta")
            contentBuilder(scopedOp = 0x0101, itemFunction = 4, "Cell 1", "Cell 2")
            function("item", params = 1) { call(TEXT, { vReg(0) }) }
            // Register 0 is the draw scope. The center goes to register 1 and the radius to
            // register 3 before drawCircle uses them.
            function("draw", params = 1) {
                op("INVOKE_SCOPED_RESULT", 1).u16(0x0201).u8(0, 0) // center
                op("LOAD_FLOAT", 2).f32(5f)
                op("INVOKE_SCOPED_RESULT", 3).u16(0x0202).u8(0, 1, 2) // 5.dp.toPx()
                op("INVOKE_SCOPED_PARAMS", 0).u16(0x0211).u8(3, 0, 0x16).i32(0xFF0000FF.toInt()) // drawCircle(blue, radius, center)
                u8(1); vReg(3); u8(2); vReg(1)
            }
            modifierTable = Bytes().u16(2).u8(1, 0x08, 3).f32(200f).f32(60f)
                .u8(2, 0x16).utf("canvas").u8(0x08, 3).f32(40f).f32(40f).bytes()
        }.build()
        setContent { LanmerelScreen("Lists", LanmerelBundleSource.Raw(bundle), fallback = {}) }
        listOf("Alpha", "Beta", "Cell 1", "Cell 2").forEach { awaitText(it) }
        // The circle's radius is 5dp, so the center is blue while a point 8dp to its right lies
        // outside the circle.
        val pixels = onNodeWithTag("canvas").captureToImage().toPixelMap()
        val center = pixels.width / 2
        assertEquals(Color.Blue, pixels[center, center])
        assertNotEquals(Color.Blue, pixels[center + with(density) { 8.dp.roundToPx() }, center])
        // One entry only: the constructor's remember did not run again on recomposition.
        assertEquals(listOf("made label"), log)
    }

    @Test
    fun rememberDerivedEffectsFlowStateAndNativeComposablesFollowComposition() = runComposeUiTest {
        hostRuntime()
        val bundle = KtxBuilder().apply {
            // Function indices: Effects 0, newCount 1, tenfold 2, side 3, launched 4, setup 5,
            // cleanup 6, kbcComposable 7.
            entry("Effects", function("Effects") {
                // Effects, tenfold and launched each remember under the same "count" key. The
                // single "remember" log entry asserted later shows they share one state.
                rememberCount(0, 1)
                // Derived state computed by tenfold. Launched sets the count to 5, so tenfold
                // yields 5 × 10 = 50, giving "Derived: 50".
                op("COMPOSE_DERIVED", 2).u16(2)
                invoke(3, 2, "getValue")
                op("LOAD_STRING", 4); str("Derived: ")
                op("STRING_CONCAT", 5, 2, 4, 3)
                call(TEXT, { vReg(5) })
                op("CAPABILITY_CALL", 6).u16(FLOW.toInt()).u8(0)
                op("LOAD_STRING", 7); str("init")
                // The flow from the FLOW capability is collected as state, with "init" as its
                // initial value.
                op("COLLECT_AS_STATE", 8, 6, 7)
                invoke(9, 8, "getValue")
                op("LOAD_STRING", 4); str("Flow: ")
                op("STRING_CONCAT", 5, 2, 4, 9)
                call(TEXT, { vReg(5) })
                // The side effect logs on compositions it follows; the launched and disposable
                // effects log once. "dispose" appears only after the screen leaves composition.
                op("COMPOSE_SIDE_EFFECT").u16(3).u8(0)
                op("COMPOSE_LAUNCHED_EFFECT").u16(4).u8(0)
                op("COMPOSE_DISPOSABLE_EFFECT").u16(5).u8(0)
                // Entry 0 is native and renders "native hi"; entry 1 runs bytecode and renders
                // "bytecode kbc". The later check shows the two arguments are not swapped.
                call(NATIVE_HOST, { vInt(0) }, { vStr("hi") })
                call(NATIVE_HOST, { vInt(1) }, { vStr("kbc") })
            })
            function("newCount") { log("remember"); op("LOAD_INT", 0).i32(0); op("COMPOSE_STATE", 1, 0); op("RETURN", 1) }
            function("tenfold") {
                rememberCount(1, 1)
                invoke(2, 1, "getValue")
                op("LOAD_INT", 3).i32(10); op("MUL_INT", 4, 2, 3); op("RETURN", 4)
            }
            function("side") { log("side") }
            function("launched") { log("launched"); rememberCount(1, 1); op("LOAD_INT", 2).i32(5); invoke(3, 1, "setValue", 2) }
            function("setup") { log("setup") }
            function("cleanup") { log("dispose") }
            function("kbcComposable", params = 1) {
                op("LOAD_STRING", 1); str("bytecode ")
                op("STRING_CONCAT", 2, 2, 1, 0)
                call(TEXT, { vReg(2) })
            }
            // Both entries name function 7, but the native flag sends entry 0 to NATIVE_CAPABILITY
            // instead.
            composable(7, native = true, capId = NATIVE_CAPABILITY.toInt())
            composable(7)
        }.build()
        // Clearing this flag later removes the screen from composition, which is what triggers the
        // dispose.
        var shown by mutableStateOf(true)
        setContent { if (shown) LanmerelScreen("Effects", LanmerelBundleSource.Raw(bundle), fallback = {}) }
        listOf("Derived: 50", "Flow: hello", "native hi", "bytecode kbc").forEach { awaitText(it) }
        onNodeWithText("bytecode hi").assertDoesNotExist()
        flow.value = "world"
        awaitText("Flow: world")
        // "remember", "launched" and "setup" are logged exactly once; "dispose" is not logged
        // while the screen is shown.
        assertEquals(listOf(1, 1, 1, 0), listOf("remember", "launched", "setup", "dispose").map { name -> log.count { it == name } })
        assertTrue(log.toString(), log.count { it == "side" } >= 3) // first composition, count 5, flow "world"
        shown = false
        waitForIdle()
        assertEquals(1, log.count { it == "dispose" })
    }

    @Test
    fun fallbackErrorContentAndCallbacksFollowTheLoadOutcome() = runComposeUiTest {
        hostRuntime()
        // Stamps the bundle with appVersion. With 7, the mismatch callback reports bundle 7
        // against app 1.
        fun hello(appVersion: Int) = KtxBuilder(appVersion).apply {
            entry("Hello", function("Hello") { call(TEXT, { vStr("hello") }) })
        }.build()
        val failures = mutableListOf<String>()
        val mismatches = mutableListOf<Pair<Int, Int>>()
        val loaded = mutableListOf<LanmerelBundle>()
        // The server never accepts, so the remote load stays pending and the "loading" fallback
        // stays on screen through the assertions.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silentServer ->
            val remote = LanmerelBundleSource.Remote("http://127.0.0.1:${silentServer.localPort}/never.ktx")
            setContent {
                Column {
                    // With no source, the fallback is shown.
                    LanmerelScreen("Hello", null, fallback = { BasicText("no source") })
                    LanmerelScreen("Hello", remote, fallback = { BasicText("loading") })
                    // Three bytes do not parse. The default error content shows the failure text
                    // awaited below, and the callback records the message.
                    LanmerelScreen("Hello", LanmerelBundleSource.Raw(byteArrayOf(1, 2, 3)), onBundleLoadFailed = { failures += it.message!! }, fallback = {})
                    // The bundle is valid but has no "Missing" entry; since errorContent is null,
                    // the fallback shows instead.
                    LanmerelScreen(
                        "Missing", LanmerelBundleSource.Raw(hello(1)), onBundleLoadFailed = { failures += it.message!! },
                        errorContent = null, fallback = { BasicText("error fallback") },
                    )
                    LanmerelScreen(
                        "Hello", LanmerelBundleSource.Raw(hello(7)), onBundleAppVersionMismatch = { bundle, app -> mismatches += bundle to app },
                        fallback = { BasicText("version fallback") },
                    )
                    LanmerelScreen("Hello", LanmerelBundleSource.Raw(hello(1)), onBundleLoaded = { loaded += it }, fallback = {})
                }
            }
            listOf("loading", "no source", "hello", "error fallback", "version fallback").forEach { awaitText(it) }
            awaitText("Failed to load bundle: Invalid .ktx bundle", substring = true)
        }
        assertEquals(listOf(7 to 1), mismatches)
        assertEquals(listOf("Hello"), loaded.map { it.entryPoints.keys.single() })
        // Two failures, one from the invalid bytes and one from the missing entry; the pending
        // remote load contributes none.
        assertEquals(2, failures.size)
        assertTrue(failures.toString(), failures.any { it.startsWith("Invalid .ktx bundle") } && "Bundle has no entry point named 'Missing'" in failures)
    }

    @Test
    fun stringColorAndTypographyResolversReachAdapterParams() = runComposeUiTest {
        hostRuntime()
        val bundle = KtxBuilder().apply {
            entry("Resolved", function("Resolved") {
                // The second parameter carries typography id 3, which the resolver maps to 30sp.
                // The second call uses 9 and unknown keys, so every resolver falls through.
                call(RESOURCE_TEXT, { vStr("greeting") }, { u8(0x24, 3) }, { vColor("brand") })
                call(RESOURCE_TEXT, { vStr("unknown") }, { u8(0x24, 9) }, { vColor("unknown") })
            })
        }.build()
        setContent { LanmerelScreen("Resolved", LanmerelBundleSource.Raw(bundle), fallback = {}) }
        awaitText("Hello from resources")
        // Reads the layout input through the GetTextLayoutResult semantics action, giving the
        // style actually used for layout.
        fun styleOf(text: String): TextStyle = mutableListOf<TextLayoutResult>().also { results ->
            onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(results)
        }.single().layoutInput.style
        assertEquals(30.sp to brand, styleOf("Hello from resources").let { it.fontSize to it.color })
        // The unknown color key yields Color.Unspecified, and the unknown typography id yields the
        // default font size.
        assertEquals(TextStyle.Default.fontSize to Color.Unspecified, styleOf("unresolved").let { it.fontSize to it.color })
    }
}

/**
 * Requires both a VM and its compose engine; outside a composing VM this throws a
 * NullPointerException.
 */
private val KBCParamSet.engine: KBCComposeEngine get() = vm!!.composeEngine!!

/**
 * The parameter must be encoded as a FunctionRef, or the cast fails.
 */
private fun KBCParamSet.function(index: Int): Int = (encodedParams[index] as KBCValue.FunctionRef).fnIndex

/**
 * Waits up to 5 seconds for at least one node showing the text, or containing it when substring is
 * true.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** COMPOSABLE_CALL with one KBCValue per parameter slot, in order. */
private fun Code.call(adapter: Int, vararg params: Code.() -> Unit) {
    // Emits the adapter id as u16, then the parameter count, then each parameter prefixed by its
    // slot index.
    op("COMPOSABLE_CALL").u16(adapter).u8(params.size)
    params.forEachIndexed { index, value -> u8(index); value() }
}

private fun Code.invoke(dst: Int, receiver: Int, method: String, vararg args: Int) {
    // Emits the destination and receiver registers, then the method name, the argument count and
    // the argument registers.
    op("INVOKE_VIRTUAL", dst, receiver); str(method); u8(args.size, *args)
}

/** The count state, remembered under the key "count" and made by function [calc]. */
private fun Code.rememberCount(dst: Int, calc: Int) {
    // Register 14 is scratch for the key, so callers must not keep a live value there.
    op("LOAD_STRING", 14); str("count")
    op("COMPOSE_REMEMBER", dst).u16(calc).u8(1, 14)
}

private fun Code.log(message: String) {
    // Register 15 is scratch for the message; the LOG capability appends it to log.
    op("LOAD_STRING", 15); str(message)
    op("CAPABILITY_CALL_VOID").u16(LOG.toInt()).u8(1, 15)
}

/** A LazyListScope / LazyGridScope builder: `items(listOf(items), itemFunction)` on the scope in register 0. */
private fun KtxBuilder.contentBuilder(scopedOp: Int, itemFunction: Int, vararg items: String) = function("builder", params = 1) {
    // Register 1 holds the list, register 2 is scratch for each item, and register 3 holds the
    // item function's reference.
    op("LIST_NEW", 1)
    items.forEach { op("LOAD_STRING", 2); str(it); op("LIST_ADD", 1, 2) }
    op("CREATE_FUNCTION_REF", 3).u16(itemFunction).u8(0)
    op("INVOKE_SCOPED").u16(scopedOp).u8(0, 2, 1, 3)
}
