/*
 * Turns the encoded argument slots of one call into typed Compose values. Each slot holds one of
 * three things: an inline literal variant, a register reference looked up in regs, or a marker
 * (Default, Null, or a type-specific unspecified) that maps to a fallback. An index past the end
 * of encodedParams also maps to the fallback. Numeric ids map through fixed tables to Compose
 * constants, and string literals index stringPool. Function and closure references become lambdas
 * or composable slots that call back into the VM or its compose engine, with captured registers
 * copied when the getter runs. Register reads use safe casts, so a value of the wrong type gives
 * the fallback.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.lanmerel.bytecode.KBCValue
import dev.lanmerel.runtime.vm.LanmerelVM

/**
 * Bundles what decoding needs: the encoded slots, the call's register file, the string pool, the
 * modifier table, an optional VM and optional host resolvers. The getters shown here only read
 * regs and encodedParams. Callback and slot getters return null whenever vm (or its composeEngine)
 * is null.
 */
class KBCParamSet(
    val encodedParams: Array<KBCValue?>,
    val regs: Array<Any?>,
    val stringPool: List<String>,
    val modifierTable: KBCModifierTable,
    val vm: LanmerelVM?,
    val typographyResolver: ((Byte) -> TextStyle)? = null,
    val imageVectorResolver: KBCImageVectorResolver? = null,
    val fontFamilyResolver: KBCFontFamilyResolver? = null,
    val drawableResolver: KBCDrawableResolver? = null,
    val stringResolver: KBCStringResolver? = null,
    val colorResolver: KBCColorResolver? = null,
) {
    // Bit `paramIdx` of the bitfield is set when that parameter uses its default value.
    fun isDefaulted(paramIdx: Int, defaultBitfieldIdx: Int): Boolean {
        // A missing slot, a register holding a non-Int or any other variant makes isDefaulted
        // return false, so the parameter is treated as explicitly passed.
        val defaultBitfield = when(val v = encodedParams.getOrNull(defaultBitfieldIdx)) {
            is KBCValue.IntVal -> v.value
            is KBCValue.Register -> regs[v.index] as? Int ?: return false
            else -> return false
        }
        // paramIdx is meaningful only in 0..31. For example, with bitfield 5 (binary 101),
        // paramIdx 2 gives 5 and 4 = 4, so it is defaulted; paramIdx 1 gives 5 and 2 = 0, so it is
        // not.
        return (defaultBitfield and (1 shl paramIdx)) != 0
    }

    /**
     * A Null marker is not special-cased here and reaches the else branch, so it yields the
     * caller's default rather than null; use getStringOrNull to tell null apart.
     */
    fun getString(index: Int, default: String = ""): String {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return default
        return when (value) {
            is KBCValue.StringLiteral -> {
                stringPool[value.poolIndex]
            }
            is KBCValue.Register -> {
                // No conversion is done: a register holding Int 5 gives the default, not "5".
                val resolved = regs[value.index] as? String
                resolved ?: default
            }
            else -> default
        }
    }

    /**
     * Default, Null and a missing slot all give null, as does a register holding anything but a
     * String.
     */
    fun getStringOrNull(index: Int): String? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.StringLiteral -> {
                stringPool[value.poolIndex]
            }
            is KBCValue.Register -> {
                regs[value.index] as? String
            }
            else -> null
        }
    }

    /**
     * Every fallback is Color.Unspecified, which Compose treats as "use the component's own
     * colour". A ColorARGB literal is wrapped with Color(Int), so it is read as a packed ARGB
     * value.
     */
    fun getColor(index: Int): Color {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.ColorUnspecified) return Color.Unspecified
        return when (value) {
            is KBCValue.ColorARGB -> Color(value.argb)
            // A named colour the host registered on its colour resolver; an unknown name is unspecified.
            is KBCValue.ColorResource -> colorResolver?.resolve(stringPool[value.nameIndex]) ?: Color.Unspecified
            is KBCValue.Register -> regs[value.index] as? Color ?: Color.Unspecified
            else -> Color.Unspecified
        }
    }

    /**
     * An Sp literal's number becomes sp units, so 14 gives 14.sp; all other cases give
     * TextUnit.Unspecified.
     */
    fun getTextUnit(index: Int): TextUnit {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.TextUnitUnspecified) return TextUnit.Unspecified
        return when (value) {
            is KBCValue.Sp -> value.value.sp
            is KBCValue.Register -> regs[value.index] as? TextUnit ?: TextUnit.Unspecified
            else -> TextUnit.Unspecified
        }
    }

    /**
     * The caller's default is returned even for the explicit DpUnspecified marker, so getDp(i,
     * 8.dp) on that marker yields 8.dp.
     */
    fun getDp(index: Int, default: Dp = Dp.Unspecified): Dp {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.DpUnspecified) return default
        return when (value) {
            is KBCValue.Dp -> value.value.dp
            is KBCValue.Register -> regs[value.index] as? Dp ?: default
            else -> default
        }
    }

    /**
     * Only a real Boolean counts; a register holding Int 1 gives the default.
     */
    fun getBool(index: Int, default: Boolean = false): Boolean {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return default
        return when (value) {
            is KBCValue.Bool -> value.value
            is KBCValue.Register -> regs[value.index] as? Boolean ?: default
            else -> default
        }
    }

    /**
     * as? Int does no numeric widening or narrowing, so a register holding a Long or Double gives
     * the default.
     */
    fun getInt(index: Int, default: Int = 0): Int {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return default
        return when (value) {
            is KBCValue.IntVal -> value.value
            is KBCValue.Register -> regs[value.index] as? Int ?: default
            else -> default
        }
    }

    /**
     * A register holding an Int or Double, or an IntVal literal, falls back to the default because
     * there is no conversion to Float.
     */
    fun getFloat(index: Int, default: Float = 0f): Float {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return default
        return when (value) {
            is KBCValue.FloatVal -> value.value
            is KBCValue.Register -> regs[value.index] as? Float ?: default
            else -> default
        }
    }

    /**
     * Every fallback is the Modifier companion, the empty chain, so callers can always chain
     * further modifiers onto the result.
     */
    fun getModifier(index: Int): Modifier {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return Modifier
        // A ModifierRef needs the VM to build its entry, so without a VM it silently becomes the
        // empty modifier. The call's registers go along for the entry's dynamic ops (clickable
        // captures, PaddingValues).
        return when (value) {
            is KBCValue.ModifierRef -> vm?.let { modifierTable.get(value.tableIndex, it, regs) } ?: Modifier
            is KBCValue.Register -> regs[value.index] as? Modifier ?: Modifier
            else -> Modifier
        }
    }

    /**
     * A FontWeightInt literal goes straight into the FontWeight constructor, which accepts only
     * weights 1..1000 and throws otherwise.
     */
    fun getFontWeight(index: Int): FontWeight? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.FontWeightInt -> FontWeight(value.weight)
            is KBCValue.Register -> regs[value.index] as? FontWeight
            else -> null
        }
    }

    /**
     * Ids 0 and 1 map to Normal and Italic; any other id gives null, leaving the component's own
     * style in place.
     */
    fun getFontStyle(index: Int): FontStyle? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.FontStyleId -> when (value.id.toInt()) {
                0 -> FontStyle.Normal
                1 -> FontStyle.Italic
                else -> null
            }
            is KBCValue.Register -> regs[value.index] as? FontStyle
            else -> null
        }
    }

    /**
     * Only a register holding a FontFamily yields a value; every literal variant gives null.
     */
    fun getFontFamily(index: Int): FontFamily? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.Register -> regs[value.index] as? FontFamily
            else -> null
        }
    }

    /**
     * Ids 0..5 cover the six alignments. Ids 0 and 1 (Start, End) follow layout direction, while 4
     * and 5 (Left, Right) do not. For example, id 2 gives Center and id 9 gives null.
     */
    fun getTextAlign(index: Int): TextAlign? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.TextAlignId -> when (value.id.toInt()) {
                0 -> TextAlign.Start
                1 -> TextAlign.End
                2 -> TextAlign.Center
                3 -> TextAlign.Justify
                4 -> TextAlign.Left
                5 -> TextAlign.Right
                else -> null
            }
            is KBCValue.Register -> regs[value.index] as? TextAlign
            else -> null
        }
    }

    /**
     * Unlike the nullable getters, this always yields a value: a missing slot, Null marker,
     * unknown id or mistyped register all give Clip.
     */
    fun getTextOverflow(index: Int): TextOverflow {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return TextOverflow.Clip
        return when (value) {
            is KBCValue.TextOverflowId -> when (value.id.toInt()) {
                0 -> TextOverflow.Clip
                1 -> TextOverflow.Ellipsis
                2 -> TextOverflow.Visible
                else -> TextOverflow.Clip
            }
            is KBCValue.Register -> regs[value.index] as? TextOverflow ?: TextOverflow.Clip
            else -> TextOverflow.Clip
        }
    }

    /**
     * Id 0 yields TextDecoration.None, a real value distinct from the null returned for missing,
     * Null or unknown ids.
     */
    fun getTextDecoration(index: Int): TextDecoration? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.TextDecorationId -> when (value.id.toInt()) {
                0 -> TextDecoration.None
                1 -> TextDecoration.Underline
                2 -> TextDecoration.LineThrough
                else -> null
            }
            is KBCValue.Register -> regs[value.index] as? TextDecoration
            else -> null
        }
    }

    /**
     * A token id is handed to typographyResolver as the raw Byte; with no resolver the result is
     * TextStyle.Default, as is a register of another type.
     */
    fun getTextStyle(index: Int): TextStyle {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return TextStyle.Default
        return when (value) {
            is KBCValue.TextStyleTokenId -> {
                val resolver = typographyResolver
                resolver?.invoke(value.id) ?: TextStyle.Default
            }
            is KBCValue.Register -> regs[value.index] as? TextStyle ?: TextStyle.Default
            else -> TextStyle.Default
        }
    }

    /**
     * The numbering differs from the horizontal table: here id 1 is Center, while in
     * getHorizontalArrangement id 1 is End and Center is 2. Unknown ids give Top.
     */
    fun getVerticalArrangement(index: Int): Arrangement.Vertical {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return Arrangement.Top
        return when (value) {
            is KBCValue.VerticalArrangementId -> when (value.id.toInt()) {
                0 -> Arrangement.Top
                1 -> Arrangement.Center
                2 -> Arrangement.Bottom
                3 -> Arrangement.SpaceEvenly
                4 -> Arrangement.SpaceBetween
                5 -> Arrangement.SpaceAround
                else -> Arrangement.Top
            }
            is KBCValue.Register -> regs[value.index] as? Arrangement.Vertical ?: Arrangement.Top
            else -> Arrangement.Top
        }
    }

    /**
     * Ids 0..5 map to Start, End, Center, SpaceEvenly, SpaceBetween and SpaceAround; anything
     * unmatched gives Start.
     */
    fun getHorizontalArrangement(index: Int): Arrangement.Horizontal {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return Arrangement.Start
        return when (value) {
            is KBCValue.HorizontalArrangementId -> when (value.id.toInt()) {
                0 -> Arrangement.Start
                1 -> Arrangement.End
                2 -> Arrangement.Center
                3 -> Arrangement.SpaceEvenly
                4 -> Arrangement.SpaceBetween
                5 -> Arrangement.SpaceAround
                else -> Arrangement.Start
            }
            is KBCValue.Register -> regs[value.index] as? Arrangement.Horizontal ?: Arrangement.Start
            else -> Arrangement.Start
        }
    }

    /**
     * Ids 0..2 run start to end (Start, CenterHorizontally, End); any other id gives Start.
     */
    fun getHorizontalAlignment(index: Int): Alignment.Horizontal {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return Alignment.Start
        return when (value) {
            is KBCValue.HorizontalAlignmentId -> when (value.id.toInt()) {
                0 -> Alignment.Start
                1 -> Alignment.CenterHorizontally
                2 -> Alignment.End
                else -> Alignment.Start
            }
            is KBCValue.Register -> regs[value.index] as? Alignment.Horizontal ?: Alignment.Start
            else -> Alignment.Start
        }
    }

    /**
     * Ids 0..2 run top to bottom (Top, CenterVertically, Bottom); any other id gives Top.
     */
    fun getVerticalAlignment(index: Int): Alignment.Vertical {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return Alignment.Top
        return when (value) {
            is KBCValue.VerticalAlignmentId -> when (value.id.toInt()) {
                0 -> Alignment.Top
                1 -> Alignment.CenterVertically
                2 -> Alignment.Bottom
                else -> Alignment.Top
            }
            is KBCValue.Register -> regs[value.index] as? Alignment.Vertical ?: Alignment.Top
            else -> Alignment.Top
        }
    }

    /**
     * Id 0 is Crop, not Fit, yet Fit is the fallback for a missing slot, unknown id or mistyped
     * register.
     */
    fun getContentScale(index: Int): ContentScale {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return ContentScale.Fit
        return when (value) {
            is KBCValue.ContentScaleId -> when (value.id.toInt()) {
                0 -> ContentScale.Crop
                1 -> ContentScale.Fit
                2 -> ContentScale.FillBounds
                3 -> ContentScale.Inside
                4 -> ContentScale.None
                5 -> ContentScale.FillHeight
                6 -> ContentScale.FillWidth
                else -> ContentScale.Fit
            }
            is KBCValue.Register -> regs[value.index] as? ContentScale ?: ContentScale.Fit
            else -> ContentScale.Fit
        }
    }

    /**
     * Eight ids, 0..7, are recognised; anything else, including id 8, falls back to
     * KeyboardType.Text.
     */
    fun getKeyboardType(index: Int): KeyboardType {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return KeyboardType.Text
        return when (value) {
            is KBCValue.KeyboardTypeId -> when (value.id.toInt()) {
                0 -> KeyboardType.Text
                1 -> KeyboardType.Number
                2 -> KeyboardType.Phone
                3 -> KeyboardType.Uri
                4 -> KeyboardType.Email
                5 -> KeyboardType.Password
                6 -> KeyboardType.NumberPassword
                7 -> KeyboardType.Decimal
                else -> KeyboardType.Text
            }
            is KBCValue.Register -> regs[value.index] as? KeyboardType ?: KeyboardType.Text
            else -> KeyboardType.Text
        }
    }

    /**
     * Id 0 is ImeAction.Default and id 1 is ImeAction.None; ids outside 0..7 give Default.
     */
    fun getImeAction(index: Int): ImeAction {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return ImeAction.Default
        return when (value) {
            is KBCValue.ImeActionId -> when (value.id.toInt()) {
                0 -> ImeAction.Default
                1 -> ImeAction.None
                2 -> ImeAction.Go
                3 -> ImeAction.Search
                4 -> ImeAction.Send
                5 -> ImeAction.Next
                6 -> ImeAction.Done
                7 -> ImeAction.Previous
                else -> ImeAction.Default
            }
            is KBCValue.Register -> regs[value.index] as? ImeAction ?: ImeAction.Default
            else -> ImeAction.Default
        }
    }

    /**
     * Ids 0..3 map to None, Characters, Words and Sentences; other ids give None.
     */
    fun getCapitalization(index: Int): KeyboardCapitalization {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return KeyboardCapitalization.None
        return when (value) {
            is KBCValue.CapitalizationId -> when (value.id.toInt()) {
                0 -> KeyboardCapitalization.None
                1 -> KeyboardCapitalization.Characters
                2 -> KeyboardCapitalization.Words
                3 -> KeyboardCapitalization.Sentences
                else -> KeyboardCapitalization.None
            }
            is KBCValue.Register -> regs[value.index] as? KeyboardCapitalization ?: KeyboardCapitalization.None
            else -> KeyboardCapitalization.None
        }
    }

    /**
     * Id 1 builds a new PasswordVisualTransformation with its default mask character on every
     * call; other ids give None.
     */
    fun getVisualTransformation(index: Int): VisualTransformation {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return VisualTransformation.None
        return when (value) {
            is KBCValue.VisualTransformationId -> when (value.id.toInt()) {
                0 -> VisualTransformation.None
                1 -> PasswordVisualTransformation()
                else -> VisualTransformation.None
            }
            is KBCValue.Register -> regs[value.index] as? VisualTransformation ?: VisualTransformation.None
            else -> VisualTransformation.None
        }
    }

    /**
     * A FunctionRef becomes a lambda that calls launchFunction with no arguments each time it is
     * invoked. Without a VM the result is null, so the component sees no callback.
     */
    fun getLambda(index: Int): (() -> Unit)? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null || value == KBCValue.NoCallback) return null

        return when (value) {
            is KBCValue.FunctionRef -> {
                val fnIdx = value.fnIndex
                val vmRef = vm ?: return null
                val lambda: () -> Unit = { vmRef.launchFunction(fnIdx) }
                lambda
            }
            is KBCValue.ClosureRef -> {
                val fnIdx = value.fnIndex
                val vmRef = vm ?: return null
                // Captured registers are read now, not when the lambda runs, so later writes to
                // those registers do not reach this callback.
                val capturedVals = snapshotCaptures(value.capturedRegs)
                val lambda: () -> Unit = { vmRef.launchFunction(fnIdx, capturedVals) }
                lambda
            }
            is KBCValue.Register -> {
                // Any Function0 is accepted because only the arity is checked at runtime; the
                // stored function's return value is discarded by the wrapper.
                val raw = regs[value.index]
                if (raw is Function0<*>) {
                    @Suppress("UNCHECKED_CAST")
                    val fn = raw as () -> Unit
                    val lambda: () -> Unit = { fn() }
                    lambda
                } else {
                    null
                }
            }
            else -> null
        }
    }

    /**
     * A FunctionRef receives the new value as its only argument. A ClosureRef receives the
     * captures first and then the new value, so captures [a, b] with value v give [a, b, v].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getValueChangeLambda(index: Int): ((T) -> Unit)? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null || value == KBCValue.NoCallback) return null

        return when (value) {
            is KBCValue.FunctionRef -> {
                val fnIdx = value.fnIndex
                val vmRef = vm ?: return null
                val lambda: (T) -> Unit = { newValue: T ->
                    vmRef.launchFunction(fnIdx, listOf(newValue))
                }
                lambda
            }
            is KBCValue.ClosureRef -> {
                val fnIdx = value.fnIndex
                val vmRef = vm ?: return null
                val capturedVals = snapshotCaptures(value.capturedRegs)
                val lambda: (T) -> Unit = { newValue: T ->
                    vmRef.launchFunction(fnIdx, capturedVals + newValue)
                }
                lambda
            }
            is KBCValue.Register -> regs[value.index] as? ((T) -> Unit)
            else -> null
        }
    }

    /**
     * Only FunctionRef and ClosureRef produce a slot, and both need vm.composeEngine. A register
     * holding a composable gives null.
     */
    fun getContentSlot(index: Int): (@Composable () -> Unit)? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null || value == KBCValue.NoCallback) return null

        return when (value) {
            is KBCValue.FunctionRef -> {
                val fnIdx = value.fnIndex
                val engine = vm?.composeEngine ?: return null
                val slot: @Composable () -> Unit = {
                    engine.executeContentScope(fnIdx, emptyList())
                }
                slot
            }
            is KBCValue.ClosureRef -> {
                val fnIdx = value.fnIndex
                val engine = vm?.composeEngine ?: return null
                val capturedVals = snapshotCaptures(value.capturedRegs)
                val slot: @Composable () -> Unit = {
                    engine.executeContentScope(fnIdx, capturedVals)
                }
                slot
            }
            else -> null
        }
    }

    /**
     * The list item is the sole argument for a FunctionRef and follows the captures for a
     * ClosureRef. For example, captures [x] and item y run the function with [x, y].
     */
    fun getItemContentSlot(index: Int): (@Composable (Any?) -> Unit)? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null || value == KBCValue.NoCallback) return null

        return when (value) {
            is KBCValue.FunctionRef -> {
                val fnIdx = value.fnIndex
                val engine = vm?.composeEngine ?: return null
                val slot: @Composable (Any?) -> Unit = { item ->
                    engine.executeContentScope(fnIdx, listOf(item))
                }
                slot
            }
            is KBCValue.ClosureRef -> {
                val fnIdx = value.fnIndex
                val engine = vm?.composeEngine ?: return null
                val capturedVals = snapshotCaptures(value.capturedRegs)
                val slot: @Composable (Any?) -> Unit = { item ->
                    engine.executeContentScope(fnIdx, capturedVals + item)
                }
                slot
            }
            else -> null
        }
    }

    /**
     * Copies the current register contents in capturedRegs order, so [3, 1] gives [regs[3],
     * regs[1]]. Objects are shared by reference, not deep-copied.
     */
    private fun snapshotCaptures(capturedRegs: IntArray): List<Any?> {
        return capturedRegs.map { regs[it] }
    }

    /**
     * ListRegister and Register are read the same way. The element type is not checked, and a
     * non-list value gives an empty list.
     */
    fun getList(index: Int): List<Any?> {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default) return emptyList()
        return when (value) {
            is KBCValue.ListRegister -> regs[value.index] as? List<Any?> ?: emptyList()
            is KBCValue.Register -> regs[value.index] as? List<Any?> ?: emptyList()
            else -> emptyList()
        }
    }

    /**
     * A register's raw content is returned unchanged, including null. Other literal variants, such
     * as ColorARGB or Sp, give null.
     */
    fun getAny(index: Int): Any? {
        val value = encodedParams.getOrNull(index)
        if (value == null || value == KBCValue.Default || value == KBCValue.Null) return null
        return when (value) {
            is KBCValue.Register -> regs[value.index]
            is KBCValue.StringLiteral -> stringPool[value.poolIndex]
            is KBCValue.IntVal -> value.value
            is KBCValue.FloatVal -> value.value
            is KBCValue.Bool -> value.value
            else -> null
        }
    }

    // ── Draw values: DrawScope arguments have no literal encoding and arrive in registers ──

    private inline fun <reified T> registerValue(index: Int): T? =
        (encodedParams.getOrNull(index) as? KBCValue.Register)?.let { regs[it.index] as? T }

    /**
     * A literal, Default marker, missing slot or non-Offset register all give the caller's
     * default, Offset.Zero unless one is passed.
     */
    fun getOffset(index: Int, default: Offset = Offset.Zero): Offset = registerValue<Offset>(index) ?: default

    /**
     * With no register value, the size is Size.Unspecified unless the caller supplies a default.
     */
    fun getSize(index: Int, default: Size = Size.Unspecified): Size = registerValue<Size>(index) ?: default

    /**
     * Null means no path was supplied; there is no default path.
     */
    fun getPath(index: Int): Path? = registerValue<Path>(index)

    /**
     * Null when no register holds a Brush, so the caller can fall back to a solid colour.
     */
    fun getBrushOrNull(index: Int): Brush? = registerValue<Brush>(index)

    /**
     * Without a register holding a DrawStyle the result is Fill, so shapes are filled unless a
     * Stroke is supplied.
     */
    fun getDrawStyle(index: Int): DrawStyle = registerValue<DrawStyle>(index) ?: Fill

    /**
     * Falls back to Stroke.DefaultCap when no register holds a StrokeCap.
     */
    fun getStrokeCap(index: Int): StrokeCap = registerValue<StrokeCap>(index) ?: Stroke.DefaultCap

    /**
     * CornerRadius.Zero is the fallback, which draws square corners.
     */
    fun getCornerRadius(index: Int): CornerRadius = registerValue<CornerRadius>(index) ?: CornerRadius.Zero

    /**
     * There is no built-in fallback here, so each caller passes the blend mode it uses when none
     * is supplied.
     */
    fun getBlendMode(index: Int, default: BlendMode): BlendMode = registerValue<BlendMode>(index) ?: default

    /**
     * Null when no register holds a TextMeasurer; the caller decides how to handle that.
     */
    fun getTextMeasurerOrNull(index: Int): TextMeasurer? = registerValue<TextMeasurer>(index)

    /**
     * A nested draw block (FunctionRef or ClosureRef) run through the compose engine with the
     * DrawScope in register 0 and the captures after it; null without a VM or engine.
     */
    fun getDrawBlock(index: Int): ((DrawScope) -> Unit)? {
        // Captures are copied as soon as getDrawBlock runs, before the VM check. Any other
        // variant, including Default and Register, returns null.
        val (fnIdx, captures) = when (val value = encodedParams.getOrNull(index)) {
            is KBCValue.FunctionRef -> value.fnIndex to emptyList()
            is KBCValue.ClosureRef -> value.fnIndex to snapshotCaptures(value.capturedRegs)
            else -> return null
        }
        val engine = vm?.composeEngine ?: return null
        // The returned block reuses the same fnIdx and capture list on every invocation, passing
        // in whichever DrawScope is currently drawing.
        return { scope -> engine.executeDrawScope(fnIdx, captures, scope) }
    }
}
