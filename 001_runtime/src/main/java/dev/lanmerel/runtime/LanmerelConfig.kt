package dev.lanmerel.runtime

import androidx.compose.ui.text.TextStyle
import dev.lanmerel.runtime.bundle.LanmerelCloudConfig
import dev.lanmerel.runtime.compose.KBCColorResolver
import dev.lanmerel.runtime.compose.KBCDrawableResolver
import dev.lanmerel.runtime.compose.KBCFontFamilyResolver
import dev.lanmerel.runtime.compose.KBCImageVectorResolver
import dev.lanmerel.runtime.compose.KBCStringResolver
import java.io.File

/** Runtime settings a host passes when it sets up [LanmerelRuntime]. */
public class LanmerelConfig(
    /** Emits [dev.lanmerel.runtime.devtools.LanmerelDevEvent]s from every VM. */
    public val enableDevOverlay: Boolean = false,
    public val enableJIT: Boolean = false,
    /** Where the JIT writes DEX; the JIT stays off without it. */
    public val dexCacheDir: File? = null,
    /** Calls after which a function is queued for the JIT. */
    public val jitThreshold: Int = 1000,
    /** Maps a bundle's typography token to a text style. */
    public val typographyResolver: ((Byte) -> TextStyle)? = null,
    public val imageVectorResolver: KBCImageVectorResolver? = null,
    public val fontFamilyResolver: KBCFontFamilyResolver? = null,
    public val drawableResolver: KBCDrawableResolver? = null,
    public val stringResolver: KBCStringResolver? = null,
    public val colorResolver: KBCColorResolver? = null,
    /** Needed by `LanmerelBundleSource.Cloud`. */
    public val cloud: LanmerelCloudConfig? = null,
) {
    public companion object {
        public fun default(): LanmerelConfig = LanmerelConfig()
    }
}
