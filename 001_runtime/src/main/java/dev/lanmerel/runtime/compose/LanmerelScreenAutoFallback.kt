/*
 * Looks up a native fallback registered under an entry point name and hands it to the other
 * LanmerelScreen overload as its explicit fallback; every other argument is passed through
 * unchanged. If nothing is registered under that name, composition stops with an error whose
 * message lists the known names, or explains that none were found.
 */
package dev.lanmerel.runtime.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.bundle.LanmerelBundleLoadException
import dev.lanmerel.runtime.bundle.LanmerelBundleSource
import dev.lanmerel.runtime.capability.CapabilityRegistry

@Composable
public fun LanmerelScreen(
    entryPoint: String,
    bundleSource: LanmerelBundleSource? = null,
    modifier: Modifier = Modifier,
    extras: Map<String, Any?> = emptyMap(),
    capabilityRegistry: CapabilityRegistry? = null,
    onBundleLoaded: ((LanmerelBundle) -> Unit)? = null,
    onBundleLoadFailed: ((LanmerelBundleLoadException) -> Unit)? = null,
    onBundleAppVersionMismatch: ((Int, Int) -> Unit)? = null,
    errorContent: @Composable ((LanmerelBundleLoadException) -> Unit)? = { ex -> DefaultErrorContent(ex) },
) {
    val resolved = LanmerelEntryPointRegistry.resolve(entryPoint)
    // check throws IllegalStateException with the built message when resolve returns null; past
    // this line the compiler treats resolved as non-null, so the lambda below can call invoker.
    check(resolved != null) { buildMissingEntryPointMessage(entryPoint) }
    // The fallback invokes the resolved invoker with the same modifier given to this screen.
    LanmerelScreen(
        entryPoint = entryPoint,
        bundleSource = bundleSource,
        modifier = modifier,
        extras = extras,
        capabilityRegistry = capabilityRegistry,
        onBundleLoaded = onBundleLoaded,
        onBundleLoadFailed = onBundleLoadFailed,
        onBundleAppVersionMismatch = onBundleAppVersionMismatch,
        errorContent = errorContent,
        fallback = { resolved.invoker(modifier) },
    )
}

public fun buildMissingEntryPointMessage(entryPoint: String): String {
    val known = LanmerelEntryPointRegistry.names()
    // An empty registry gets setup guidance instead of an empty list. Otherwise names are sorted,
    // so registrations b and a print as "a, b" whatever order the registry returns.
    val knownClause = if (known.isEmpty()) {
        "No @LanmerelEntryPoint registrations were discovered on the classloader. " +
            "Verify the `dev.lanmerel.vm:lanmerel-ksp-entrypoint-codegen` KSP processor is configured on " +
            "every module that declares @LanmerelEntryPoint functions."
    } else {
        "Known entry points: ${known.sorted().joinToString(", ")}"
    }
    return "LanmerelScreen: no native fallback registered for entry point '$entryPoint'. " +
        "$knownClause — if the KBC body and native fallback intentionally diverge, use the " +
        "trailing-lambda `LanmerelScreen(...) { /* explicit fallback */ }` overload instead."
}
