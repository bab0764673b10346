package dev.lanmerel.runtime.compose

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf

/**
 * Composition local carrying the current layout receiver scope for the KBC
 * interpreter. Defaults to `null`.
 */
public val LocalKBCLayoutScope: ProvidableCompositionLocal<Any?> = compositionLocalOf<Any?> { null }
