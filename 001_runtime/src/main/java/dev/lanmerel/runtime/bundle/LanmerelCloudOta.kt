/*
 * Keeps one bundle per app on local storage and swaps in newer downloads only between resolves.
 * resolveActiveBytes promotes any staged file, reads the active file or falls back to asset bytes,
 * and records their SHA-256 in a small meta file. scheduleCheck launches checkAndStage once per
 * app key. checkAndStage throttles by lastCheckAt, fetches the bundle over HTTP, drops it when its
 * hash matches the active one, and otherwise parses it before staging it. Meta access shares one
 * lock, and two key sets limit promotion and scheduling to once per key for the life of the
 * instance.
 */
package dev.lanmerel.runtime.bundle

import android.content.Context
import android.util.Log
import dev.lanmerel.runtime.LanmerelRuntime
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.url
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Cloud OTA delivery for a remote bundle, layered on top of the offline/seed
 * bundle.
 *
 * Per-app files live in `filesDir/lanmerel_ota/`:
 *  - `<app>.active.ktx` — the bundle the runtime is currently rendering.
 *  - `<app>.staged.ktx` — a downloaded bundle awaiting promotion.
 *  - `<app>.meta`       — active sha + last-check time.
 *
 * A freshly downloaded bundle is verified by parsing it, staged to
 * `.staged.ktx`, and only renamed over `.active.ktx` the next time that app
 * resolves.
 */
class LanmerelCloudOta(
    private val context: Context,
    private val runtime: LanmerelRuntime,
    private val httpClient: HttpClient,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /**
     * The directory is created on first access, so every file helper below can assume it exists.
     */
    private val baseDir: File by lazy {
        File(context.filesDir, OTA_DIR).apply { mkdirs() }
    }
    /**
     * Guards every meta-file read and write, making updateMeta's read-transform-write a single
     * step across threads.
     */
    private val metaLock = Any()
    /**
     * Keys already handled by promoteIfNeeded in this instance; entries are never removed.
     */
    private val promoted = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keys that already have a check launched; entries are never removed, so a failed check is not
     * retried by this instance.
     */
    private val checkScheduled = ConcurrentHashMap.newKeySet<String>()

    /**
     * Returns the bytes that should render [appParam].
     *
     * Promotes a staged bundle if one is waiting, then reads the active file,
     * falling back to [fallbackAssetBytes] when it is missing, empty or unreadable.
     *
     * Also records the sha of the returned bytes as the active sha.
     */
    fun resolveActiveBytes(appParam: String, fallbackAssetBytes: ByteArray): ByteArray {
        val key = keyFor(appParam)
        promoteIfNeeded(key)
        val active = activeFile(key)
        // An empty active file counts as missing, so a zero-length rename result falls back to the
        // asset bytes.
        val bytes: ByteArray = if (active.exists() && active.length() > 0) {
            runCatching { active.readBytes() }.getOrNull() ?: fallbackAssetBytes
        } else {
            fallbackAssetBytes
        }
        // The hash is of whatever is actually returned, fallback included, which is what
        // checkAndStage compares downloads against.
        val sha = sha256Hex(bytes)
        updateMeta(key) { it.copy(activeSha = sha) }
        return bytes
    }

    /**
     * Kicks off a background staged-delivery check (once per app) and returns immediately.
     * The downloaded bundle is only applied on the *next* resolve.
     */
    fun scheduleCheck(appParam: String, cloud: LanmerelCloudConfig) {
        // Two app params that map to the same key, such as "a b" and "a_b", share this one launch.
        val added = checkScheduled.add(keyFor(appParam))
        if (!added) return
        scope.launch {
            runCatching { checkAndStage(appParam, cloud) }
                .onFailure { Log.w(TAG, "OTA check failed for $appParam: ${it.message}") }
        }
    }

    internal suspend fun checkAndStage(appParam: String, cloud: LanmerelCloudConfig) {
        val key = keyFor(appParam)
        val meta = readMeta(key)
        val now = System.currentTimeMillis()
        // With a 60000 ms interval, lastCheckAt 1000 and now 30000, the gap of 29000 is below the
        // interval and the check returns. Zero or negative disables throttling.
        if (cloud.minCheckIntervalMillis > 0 &&
            now - meta.lastCheckAt < cloud.minCheckIntervalMillis
        ) {
            return
        }

        val url = cloud.baseUrl.trimEnd('/') + "/ktx?app=" + appParam

        val response = httpClient.prepareRequest {
            url(url)
            cloud.headers.forEach { (k, v) -> header(k, v) }
            method = HttpMethod.Get
        }.execute()

        // Recorded after any response, including non-OK statuses, but not when execute throws.
        updateMeta(key) { it.copy(lastCheckAt = now) }

        if (response.status != HttpStatusCode.OK) {
            Log.w(TAG, "OTA fetch $url -> HTTP ${response.status.value}")
            return
        }

        val bytes = response.body<ByteArray>()
        val downloadedSha = sha256Hex(bytes)
        // Meta is read again because a resolve may have changed activeSha since the read at the
        // start.
        if (downloadedSha == readMeta(key).activeSha) {
            stagedFile(key).delete()
            Log.i(TAG, "OTA $appParam up to date (sha=${downloadedSha.take(12)})")
            return
        }

        stageVerifiedBundle(appParam, key, bytes, downloadedSha)
    }

    private fun stageVerifiedBundle(appParam: String, key: String, bytes: ByteArray, sha: String) {
        try {
            // The parsed result is discarded; only whether parsing throws decides acceptance.
            runtime.parseBundle(bytes)
        } catch (e: Exception) {
            Log.w(TAG, "OTA $appParam rejected (verification/parse failed): ${e.message}")
            return
        }

        // Writing to a temp file and then renaming means the staged name only ever holds a
        // complete download.
        val tmp = File(baseDir, key + TMP_EXT)
        tmp.writeBytes(bytes)
        val staged = stagedFile(key)
        staged.delete()
        if (tmp.renameTo(staged)) {
            Log.i(TAG, "OTA $appParam staged new bundle (sha=${sha.take(12)}) \u2014 applies next launch")
        } else {
            tmp.delete()
            Log.w(TAG, "OTA $appParam: failed to stage downloaded bundle")
        }
    }

    /** Promotes `<key>.staged.ktx` → `<key>.active.ktx`, at most once per key for this instance. */
    private fun promoteIfNeeded(key: String) {
        // The key is marked before the checks, so an empty or absent staged file is not looked at
        // again by this instance.
        if (!promoted.add(key)) return

        val staged = stagedFile(key)
        // A zero-length staged file is left in place and not promoted.
        if (staged.exists() && staged.length() == 0L) {
            return
        }
        if (!staged.exists()) return

        val active = activeFile(key)
        // If the rename then fails, the active file is already gone, and resolveActiveBytes serves
        // the fallback bytes.
        active.delete()
        if (!staged.renameTo(active)) {
            Log.w(TAG, "OTA: failed to promote staged bundle for $key")
        }
    }

    private fun activeFile(key: String) = File(baseDir, key + ACTIVE_EXT)
    private fun stagedFile(key: String) = File(baseDir, key + STAGED_EXT)
    private fun metaFile(key: String) = File(baseDir, key + META_EXT)

    private data class OtaMeta(
        val activeSha: String? = null,
        val lastCheckAt: Long = 0L,
    )

    private fun readMeta(key: String): OtaMeta = synchronized(metaLock) {
        readMetaUnlocked(key)
    }

    private fun updateMeta(key: String, transform: (OtaMeta) -> OtaMeta) {
        synchronized(metaLock) {
            val current = readMetaUnlocked(key)
            val next = transform(current)
            // Skipping identical state avoids rewriting the file on every resolve that returns the
            // same bytes.
            if (next == current) return
            metaFile(key).writeText(
                buildString {
                    append(KEY_ACTIVE_SHA).append("=").append(next.activeSha.orEmpty()).append('\n')
                    append(KEY_LAST_CHECK).append("=").append(next.lastCheckAt).append('\n')
                },
            )
        }
    }

    private fun readMetaUnlocked(key: String): OtaMeta {
        val f = metaFile(key)
        if (!f.exists()) return OtaMeta()
        var sha: String? = null
        var checkAt = 0L
        runCatching {
            f.readLines().forEach { line ->
                val eq = line.indexOf('=')
                // Lines without '=' or with an empty key are skipped, and unknown keys are
                // ignored. A read error leaves whatever values were parsed so far.
                if (eq <= 0) return@forEach
                val k = line.substring(0, eq)
                val v = line.substring(eq + 1)
                when (k) {
                    KEY_ACTIVE_SHA -> sha = v.ifBlank { null }
                    KEY_LAST_CHECK -> checkAt = v.toLongOrNull() ?: 0L
                }
            }
        }
        return OtaMeta(sha, checkAt)
    }

    /**
     * Every character outside letters, digits and ".-_" becomes '_', so "my app/v2" becomes
     * "my_app_v2".
     */
    private fun keyFor(appParam: String): String =
        appParam.map { if (it.isLetterOrDigit() || it in SAFE_KEY_CHARS) it else '_' }.joinToString("")

    /**
     * Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    companion object {
        const val TAG = "LanmerelOTA"
        const val OTA_DIR = "lanmerel_ota"
        const val ACTIVE_EXT = ".active.ktx"
        const val STAGED_EXT = ".staged.ktx"
        const val TMP_EXT = ".download.tmp"
        const val META_EXT = ".meta"
        const val KEY_ACTIVE_SHA = "activeSha"
        const val KEY_LAST_CHECK = "lastCheckAt"
        private const val SAFE_KEY_CHARS = ".-_"
    }
}
