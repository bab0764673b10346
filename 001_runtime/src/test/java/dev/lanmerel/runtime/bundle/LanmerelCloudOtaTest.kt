/*
 * Covers Cloud sources, which are resolved per bundle from files under the OTA directory. The
 * first load returns the bundled asset while a background check downloads the served bytes into a
 * staged file, and a later loader returns the staged bundle. The second test writes an active file
 * directly. It checks that staging skips downloads identical to the active bytes or unparseable
 * ones, that a recent check is not repeated, that a runtime without cloud config cannot load a
 * Cloud source, and that a corrupt active file falls back to the asset.
 */
package dev.lanmerel.runtime.bundle

import dev.lanmerel.runtime.LanmerelConfig
import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.testing.KtxBuilder
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanmerelCloudOtaTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The last argument is 3_600_000 ms, one hour. The rules test copies the config with
     * minCheckIntervalMillis = 0 so that every call checks.
     */
    private val cloud = LanmerelCloudConfig("dev.app", "http://localhost/ota/", mapOf("X-Key" to "k"), 3_600_000L)
    private val runtime = LanmerelRuntime(context, LanmerelConfig(cloud = cloud))
    private val source = LanmerelBundleSource.Cloud("counter", "counter.ktx")
    private val otaDir = File(context.filesDir, LanmerelCloudOta.OTA_DIR)
    /**
     * The file name is the app id and the bundle id joined by a dot, followed by the staged
     * extension.
     */
    private val staged = File(otaDir, "dev.app.counter" + LanmerelCloudOta.STAGED_EXT)
    /**
     * The engine records requests from the background check while the test thread reads them, so
     * the list must allow concurrent access.
     */
    private val requests = CopyOnWriteArrayList<HttpRequestData>()
    private var served = KtxBuilder(appVersion = 2).build()
    private val engine = MockEngine { request -> requests += request; respond(served) }

    private fun newLoader() = LanmerelBundleLoader.forTesting(runtime, context, engine)

    /**
     * Staging happens off the test's coroutine, so the test polls every 20 ms for up to 10
     * seconds.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun updateIsStagedAndServedToTheNextLoader() = runBlocking {
        val first = newLoader().load(source)
        assertEquals(setOf("CounterScreen"), first.entryPoints.keys)
        // The first load returns the asset's version 1, not the version 2 being downloaded.
        assertEquals(1, first.appVersion)
        waitFor { requests.isNotEmpty() && staged.exists() }
        // The check URL is the base URL plus "ktx?app=" and the combined id, and it carries the
        // config's headers.
        assertEquals("http://localhost/ota/ktx?app=dev.app.counter", requests.single().url.toString())
        assertEquals("k", requests.single().headers["X-Key"])
        assertEquals(2, newLoader().load(source).appVersion)
    }

    @Test
    fun checkRulesAndFallbacks() = runBlocking {
        val active = File(otaDir.apply { mkdirs() }, "dev.app.counter" + LanmerelCloudOta.ACTIVE_EXT)
        active.writeBytes(served)
        val ota = LanmerelCloudOta(context, runtime, HttpClient(engine))
        val asset = context.assets.open("counter.ktx").use { it.readBytes() }
        // Existing active bytes take precedence over the asset bytes passed in.
        assertEquals(2, runtime.parseBundle(ota.resolveActiveBytes("dev.app.counter", asset)).appVersion)
        val always = cloud.copy(minCheckIntervalMillis = 0)

        ota.checkAndStage("dev.app.counter", always)
        assertFalse("a download equal to the active bytes is staged", staged.exists())
        served = byteArrayOf(1, 2, 3)
        ota.checkAndStage("dev.app.counter", always)
        assertFalse("a download that does not parse is staged", staged.exists())
        // With the one-hour interval no request is made, so the count stays at the two earlier
        // checks.
        ota.checkAndStage("dev.app.counter", cloud)
        assertEquals("a recent check is repeated", 2, requests.size)
        assertEquals(2, newLoader().load(source).appVersion)

        val noCloud = LanmerelRuntime(context)
        assertThrows(LanmerelBundleLoadException::class.java) {
            runBlocking { LanmerelBundleLoader.forTesting(noCloud, context, engine).load(source) }
        }

        // Unparseable active bytes are skipped and the asset's version 1 is loaded.
        active.writeBytes(byteArrayOf(9, 9))
        assertEquals(1, newLoader().load(source).appVersion)
    }
}
