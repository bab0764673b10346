/*
 * Checks each bundle source kind through LanmerelBundleLoader. Asset and Raw sources parse their
 * bytes, and Preloaded returns the given bundle. Remote fetches go through a scripted MockEngine,
 * which shows how ETags, 304 replies, network errors and server errors decide between a fresh
 * download, the cached copy, and a load failure.
 */
package dev.lanmerel.runtime.bundle

import dev.lanmerel.runtime.LanmerelRuntime
import dev.lanmerel.testing.KtxBuilder
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.client.request.HttpRequestData
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LanmerelBundleLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val runtime = LanmerelRuntime(context)

    /**
     * assertThrows takes a plain block, so the suspending load is run in runBlocking inside it.
     */
    private fun LanmerelBundleLoader.assertLoadFails(source: LanmerelBundleSource) {
        assertThrows(LanmerelBundleLoadException::class.java) { runBlocking { load(source) } }
    }

    @Test
    fun assetRawAndPreloadedSources() = runBlocking {
        val loader = LanmerelBundleLoader(runtime, context)
        val counter = loader.load(LanmerelBundleSource.Asset("counter.ktx"))
        assertEquals(setOf("CounterScreen"), counter.entryPoints.keys)
        loader.assertLoadFails(LanmerelBundleSource.Asset("missing.ktx"))

        val raw = loader.load(LanmerelBundleSource.Raw(KtxBuilder(appVersion = 4).build()))
        assertEquals(4, raw.appVersion)
        loader.assertLoadFails(LanmerelBundleSource.Raw(byteArrayOf(1, 2, 3)))

        // The same instance comes back, not a re-parsed copy.
        assertSame(counter, loader.load(LanmerelBundleSource.Preloaded(counter)))
    }

    @Test
    fun remoteCachesWithEtagAndFallsBackToTheCache() = runBlocking {
        val requests = mutableListOf<HttpRequestData>()
        // The test reassigns this lambda between loads to script the server. Every reply carries
        // the ETag "v2".
        var reply: () -> Pair<HttpStatusCode, ByteArray> = { HttpStatusCode.OK to KtxBuilder(appVersion = 2).build() }
        val engine = MockEngine { request ->
            requests += request
            val (status, body) = reply()
            respond(body, status, headersOf(HttpHeaders.ETag, "\"v2\""))
        }
        val loader = LanmerelBundleLoader.forTesting(runtime, context, engine)
        val source = LanmerelBundleSource.Remote("http://localhost/counter.ktx", mapOf("X-Token" to "t"))

        assertEquals(2, loader.load(source).appVersion)
        // The first request has nothing cached, so it sends no If-None-Match. Caller headers are
        // forwarded.
        assertNull(requests[0].headers[HttpHeaders.IfNoneMatch])
        assertEquals("t", requests[0].headers["X-Token"])

        reply = { HttpStatusCode.NotModified to ByteArray(0) }
        // A 304 with an empty body yields the cached bundle, and the request carries the stored
        // ETag.
        assertEquals(2, loader.load(source).appVersion)
        assertEquals("\"v2\"", requests[1].headers[HttpHeaders.IfNoneMatch])

        // A throw inside the engine stands in for a network failure, and the cached copy is
        // served.
        reply = { throw IOException("offline") }
        assertEquals(2, loader.load(source).appVersion)

        // A URL never fetched successfully fails on a network error, on a 304, and on a 500.
        val uncached = LanmerelBundleSource.Remote("http://localhost/other.ktx")
        loader.assertLoadFails(uncached)
        reply = { HttpStatusCode.NotModified to ByteArray(0) }
        loader.assertLoadFails(uncached)
        reply = { HttpStatusCode.InternalServerError to ByteArray(0) }
        loader.assertLoadFails(uncached)
        // The cached URL also fails on a 500, so only network errors and 304 replies fall back to
        // the cache.
        loader.assertLoadFails(source)
    }
}
