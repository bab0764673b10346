/*
 * Turns each bundle source variant into a parsed bundle. Assets are read through the Android asset
 * manager. Remote URLs are fetched over HTTP with an on-disk cache named by a SHA-256 of the URL,
 * plus a stored ETag for conditional requests. Cloud sources ask the OTA helper for an active copy
 * and fall back to the packaged asset when that copy does not parse. All parsing goes through the
 * runtime, and one HTTP client per loader is shared with the OTA helper.
 */
package dev.lanmerel.runtime.bundle

import android.content.Context

import dev.lanmerel.bytecode.LanmerelBundle
import dev.lanmerel.runtime.LanmerelRuntime

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode

import java.io.File
import java.security.MessageDigest

/**
 * Loads a [LanmerelBundle] from any [LanmerelBundleSource], using the Android [Context]
 * (for asset/cache access) and the [LanmerelRuntime] (for bundle parsing).
 */
public class LanmerelBundleLoader private constructor(
    private val runtime: LanmerelRuntime,
    private val context: Context,
    private val httpClient: HttpClient,
) {
    /**
     * The public constructor builds an OkHttp-backed client with the companion's timeouts; tests
     * supply their own engine through forTesting instead.
     */
    public constructor(runtime: LanmerelRuntime, context: Context) :
        this(runtime, context, defaultHttpClient())

    /**
     * Built on the first Cloud load only, and it reuses this loader's HTTP client.
     */
    private val ota: LanmerelCloudOta by lazy { LanmerelCloudOta(context, runtime, httpClient) }

    /**
     * Raw bytes are parsed with no caching, and Preloaded returns the given bundle without
     * parsing.
     */
    public suspend fun load(source: LanmerelBundleSource): LanmerelBundle = when (source) {
        is LanmerelBundleSource.Asset     -> loadAsset(source)
        is LanmerelBundleSource.Remote    -> loadRemote(source)
        is LanmerelBundleSource.Cloud     -> loadCloud(source)
        is LanmerelBundleSource.Raw       -> runtime.parseBundle(source.bytes)
        is LanmerelBundleSource.Preloaded -> source.bundle
    }

    private fun loadAsset(source: LanmerelBundleSource.Asset): LanmerelBundle =
        runtime.parseBundle(readAssetBytes(source.path))

    private fun readAssetBytes(path: String): ByteArray {
        return try {
            context.assets.open(path).use { it.readBytes() }
        } catch (e: Exception) {
            // Any open or read failure, such as a missing path, becomes one exception type whose
            // message names the asset path.
            throw LanmerelBundleLoadException("Failed to load bundle from asset '$path': ${e.message}", e)
        }
    }

    private fun loadCloud(source: LanmerelBundleSource.Cloud): LanmerelBundle {
        // Without a cloud config, the load fails before any asset is read.
        val cloud = runtime.config.cloud
            ?: throw LanmerelBundleLoadException(
                "LanmerelBundleSource.Cloud requires LanmerelConfig.cloud. " +
                "Set cloud = LanmerelCloudConfig(appId = \"your.namespace\") on your LanmerelConfig.",
            )
        // For example, appId "com.example" and bundleId "home" give "com.example.home", the key
        // passed to both OTA calls.
        val appParam = "${cloud.appId}.${source.bundleId}"
        // The fallback asset is read on every Cloud load, even when an OTA copy exists, so a
        // missing asset fails the load either way.
        val assetBytes = readAssetBytes(source.fallbackAsset)
        val activeBytes = ota.resolveActiveBytes(appParam, assetBytes)

        // When no OTA copy is active, activeBytes === assetBytes; a failing
        // asset-baked bundle is a packaging error and propagates immediately.
        // Only an OTA copy is allowed to fall back to the asset.
        val bundle = try {
            runtime.parseBundle(activeBytes)
        } catch (e: Exception) {
            if (activeBytes === assetBytes) {
                throw LanmerelBundleLoadException(
                    "Failed to load cloud bundle '$appParam' fallback asset '${source.fallbackAsset}': ${e.message}",
                    e,
                )
            }
            // The OTA copy failed to parse — fall back to the asset.
            runtime.parseBundle(assetBytes)
        }
        // Schedules an update check; the bundle above is returned from the current active copy.
        ota.scheduleCheck(appParam, cloud)
        return bundle
    }

    private suspend fun loadRemote(source: LanmerelBundleSource.Remote): LanmerelBundle {
        // The 64-character hex key gives a filesystem-safe name for any URL, for example
        // "<hash>.ktx" and "<hash>.etag".
        val cacheKey = sha256Hex(source.url)
        val cacheDir = File(context.cacheDir, CACHE_DIR_NAME).also { it.mkdirs() }
        val cacheFile = File(cacheDir, "$cacheKey$CACHE_FILE_EXT")
        val etagFile = File(cacheDir, "$cacheKey$ETAG_FILE_EXT")

        val etag = if (etagFile.exists()) etagFile.readText().trim() else null

        // On a network failure the last cached copy is used, if any.
        val response = try {
            httpClient.get(source.url) {
                if (etag != null) header(HttpHeaders.IfNoneMatch, etag)
                source.headers.forEach { (k, v) -> header(k, v) }
            }
        } catch (e: Exception) {
            // Only thrown failures reach this branch; HTTP error statuses come back as responses
            // and are handled in handleRemoteResponse.
            if (cacheFile.exists()) {
                return runtime.parseBundle(cacheFile.readBytes())
            }
            throw LanmerelBundleLoadException("Failed to load bundle from ${source.url}: ${e.message}", e)
        }

        return handleRemoteResponse(response, source, cacheFile, etagFile)
    }

    private suspend fun handleRemoteResponse(
        response: HttpResponse,
        source: LanmerelBundleSource.Remote,
        cacheFile: File,
        etagFile: File,
    ): LanmerelBundle = when (response.status) {
        // A 304 response is expected only after an ETag was sent, so it throws if the cached
        // bundle file has been removed while its ETag file remains.
        HttpStatusCode.NotModified -> {
            if (!cacheFile.exists()) {
                throw LanmerelBundleLoadException("Server returned 304 but no cached bundle found for ${source.url}")
            }
            runtime.parseBundle(cacheFile.readBytes())
        }
        HttpStatusCode.OK -> {
            val bytes = response.body<ByteArray>()
            // The bytes are cached before they are parsed, and the ETag file is rewritten only
            // when the response carries an ETag header.
            cacheFile.writeBytes(bytes)
            response.headers[HttpHeaders.ETag]?.let { etagFile.writeText(it) }
            runtime.parseBundle(bytes)
        }
        else -> throw LanmerelBundleLoadException("HTTP ${response.status.value} loading bundle from ${source.url}")
    }

    private fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, so 0x0f gives "0f" and a negative byte such
        // as -1 gives "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    public companion object {
        public const val CACHE_DIR_NAME    = "lanmerel_bundles"
        public const val CACHE_FILE_EXT    = ".ktx"
        public const val ETAG_FILE_EXT     = ".etag"
        /**
         * Both timeouts are in milliseconds: 30 seconds for the whole request and 10 seconds to
         * connect.
         */
        public const val REQUEST_TIMEOUT_MS = 30_000L
        public const val CONNECT_TIMEOUT_MS = 10_000L

        private fun defaultHttpClient(): HttpClient = HttpClient(OkHttp) {
            install(HttpTimeout) {
                requestTimeoutMillis = REQUEST_TIMEOUT_MS
                connectTimeoutMillis = CONNECT_TIMEOUT_MS
            }
        }

        /**
         * Uses the same timeouts as defaultHttpClient but over a supplied engine, so tests can
         * serve canned responses.
         */
        internal fun forTesting(
            runtime: LanmerelRuntime,
            context: Context,
            engine: HttpClientEngine,
        ): LanmerelBundleLoader {
            val testClient = HttpClient(engine) {
                install(HttpTimeout) {
                    requestTimeoutMillis = REQUEST_TIMEOUT_MS
                    connectTimeoutMillis = CONNECT_TIMEOUT_MS
                }
            }
            return LanmerelBundleLoader(runtime, context, testClient)
        }
    }
}
