/*
 * LanmerelScreen loads a bundle in a produceState coroutine keyed on the source and entry point,
 * and turns every failure into a LanmerelBundleLoadException. It then shows the fallback, the
 * error content, or BundleContent, and shows the fallback again when the bundle's appVersion
 * differs from the installed app's versionCode. BundleContent gets a view model keyed by entry
 * point and bundle identity, and takes the VM from it. It builds one KBCComposeEngine per VM and
 * attaches it to that VM. On every composition it runs the entry function and then applies pending
 * effects. Host callbacks run from LaunchedEffect, so they fire once per result and not on each
 * recomposition.
 */
package dev.lanmerel.runtime.compose

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.runtime.bundle.LanmerelBundleLoadException
import dev.lanmerel.runtime.bundle.LanmerelBundleLoader
import dev.lanmerel.runtime.bundle.LanmerelBundleSource
import dev.lanmerel.runtime.capability.CapabilityRegistry
import dev.lanmerel.runtime.lifecycle.LanmerelVirtualViewModel

/**
 * Shows the bundle from [bundleSource] by running its [entryPoint] function, with the runtime set
 * up by [LanmerelRuntime.initialize]. [fallback] shows while loading, with no source, on an app
 * version mismatch, and on a load error when [errorContent] is null.
 */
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
    fallback: @Composable () -> Unit,
) {
    // With no source there is nothing to load, so the runtime is never looked up.
    if (bundleSource == null) {
        fallback()
        return
    }
    val runtime = remember { LanmerelRuntime.get() }
    val loader = remember(runtime) { LanmerelBundleLoader(runtime, runtime.context) }
    // The state starts as Loading only on first composition. When the source or entry point
    // changes, the previous result stays visible until the new load assigns a value.
    val state by produceState<BundleLoadState>(BundleLoadState.Loading, bundleSource, entryPoint) {
        value = try {
            val bundle = loader.load(bundleSource)
            // A missing entry point takes the load-error path, which lets BundleContent use
            // getValue on the name without a further check.
            if (entryPoint !in bundle.entryPoints) {
                throw LanmerelBundleLoadException("Bundle has no entry point named '$entryPoint'")
            }
            BundleLoadState.Loaded(bundle)
        } catch (e: LanmerelBundleLoadException) {
            BundleLoadState.Error(e)
        } catch (e: Exception) {
            BundleLoadState.Error(LanmerelBundleLoadException("Failed to load bundle: ${e.message}", e))
        }
    }
    when (val current = state) {
        BundleLoadState.Loading -> fallback()
        is BundleLoadState.Error -> {
            // Keyed on the error state, so the callback runs once for each distinct failure.
            LaunchedEffect(current) { onBundleLoadFailed?.invoke(current.error) }
            if (errorContent != null) errorContent(current.error) else fallback()
        }
        is BundleLoadState.Loaded -> {
            val bundle = current.bundle
            val appVersion = remember(runtime) { runningAppVersion(runtime.context) }
            // Any difference counts, newer or older. For example, bundle 7 on app 8 shows the
            // fallback and calls back with (7, 8), bundle version first.
            if (bundle.appVersion != appVersion) {
                LaunchedEffect(bundle) { onBundleAppVersionMismatch?.invoke(bundle.appVersion, appVersion) }
                fallback()
                return
            }
            LaunchedEffect(bundle) { onBundleLoaded?.invoke(bundle) }
            // A registry passed by the caller takes precedence over the runtime's own.
            BundleContent(runtime, bundle, entryPoint, modifier, extras, capabilityRegistry ?: runtime.capabilityRegistry)
        }
    }
}

@Composable
private fun BundleContent(
    runtime: LanmerelRuntime,
    bundle: LanmerelBundle,
    entryPoint: String,
    modifier: Modifier,
    extras: Map<String, Any?>,
    registry: CapabilityRegistry,
) {
    // identityHashCode in the key gives a newly loaded bundle object its own view model.
    // Recompositions with the same bundle reuse the existing one, so the factory runs only on
    // first creation.
    val viewModel = viewModel<LanmerelVirtualViewModel>(
        key = "lanmerel:$entryPoint:${System.identityHashCode(bundle)}",
        factory = LanmerelVirtualViewModel.Factory(
            bundle, registry, extras, runtime.adapterRegistry, runtime.constructorRegistry, runtime.config,
        ),
    )
    val vm = viewModel.getLanmerelVM()
    // The engine is created and attached once per VM. checkNotNull throws IllegalStateException if
    // the VM has no coroutine engine.
    val engine = remember(vm) {
        KBCComposeEngine(bundle, vm.registry, checkNotNull(vm.coroutineEngine)).also { vm.attachComposeEngine(it) }
    }
    Box(modifier) {
        // The entry function runs with no arguments inside the Box, and pending effects are
        // applied right after it, on every composition.
        engine.executeComposableFunction(bundle.entryPoints.getValue(entryPoint), emptyList())
        engine.applyPendingEffects()
    }
}

/** Shown by [LanmerelScreen] when a bundle fails to load and the host gives no error content. */
@Composable
public fun DefaultErrorContent(error: LanmerelBundleLoadException) {
    BasicText("Failed to load bundle: ${error.message}")
}

/**
 * versionCode is deprecated, hence the suppression. Its Int value is what gets compared with
 * bundle.appVersion.
 */
@Suppress("DEPRECATION")
private fun runningAppVersion(context: Context): Int =
    context.packageManager.getPackageInfo(context.packageName, 0).versionCode
