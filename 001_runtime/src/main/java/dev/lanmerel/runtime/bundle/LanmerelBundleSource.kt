package dev.lanmerel.runtime.bundle

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelException

/** Where `LanmerelBundleLoader.load` gets a bundle from. */
public sealed class LanmerelBundleSource {
    /** A `.ktx` file in the app's assets. */
    public data class Asset(val path: String) : LanmerelBundleSource()

    /** A `.ktx` over HTTP, cached with its ETag for offline use. */
    public data class Remote(val url: String, val headers: Map<String, String> = emptyMap()) : LanmerelBundleSource()

    /** Cloud OTA delivery (needs `LanmerelConfig.cloud`), rendering [fallbackAsset] until an update is active. */
    public data class Cloud(val bundleId: String, val fallbackAsset: String) : LanmerelBundleSource()

    public class Raw(public val bytes: ByteArray) : LanmerelBundleSource()

    public data class Preloaded(val bundle: LanmerelBundle) : LanmerelBundleSource()
}

/** A bundle could not be fetched or parsed. */
public class LanmerelBundleLoadException(message: String, cause: Throwable? = null) :
    LanmerelException(message, cause)

/**
 * Cloud OTA settings: bundles are checked at `<baseUrl>/ktx?app=<appId>.<bundleId>` with
 * [headers], at most once per [minCheckIntervalMillis].
 */
public data class LanmerelCloudConfig(
    val appId: String,
    val baseUrl: String,
    val headers: Map<String, String> = emptyMap(),
    val minCheckIntervalMillis: Long = 3_600_000L,
)
