/*
 * Tests NetworkLogInterceptor end to end: a real OkHttpClient calls the app MockWebServer, while
 * the interceptor talks to a second MockWebServer that plays the dev tool. The dev-tool dispatcher
 * answers "/api/intercept-check" with checkCode and checkReply, which tests change to steer
 * mocking. Every other path there, including the export path "/api/network-logs", gets an empty
 * 200. nextExport pulls exported JSON from the dev-tool server's recorded requests and skips the
 * checks, so each test makes its calls first and then reads exports in the order they were sent.
 */
package com.elnonix.httpinterceptor

import java.io.IOException
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test

/** The app's own server and the dev-tool server are both MockWebServers; the app's side is a real OkHttpClient. */
class NetworkLogInterceptorTest {

    /**
     * The JUnit Rule starts each server before a test and shuts it down after it. The helpers
     * build URLs and interceptors from these servers' host and port.
     */
    @get:Rule val app     = MockWebServer()
    @get:Rule val devTool = MockWebServer()

    /**
     * Volatile because the dispatcher reads these on MockWebServer threads while the test thread
     * changes them between calls. The defaults answer every check with "not mocked".
     */
    @Volatile private var checkCode  = 200
    @Volatile private var checkReply = """{"mocked": false}"""

    @Before
    fun setUp() {
        // The dispatcher serves replies by path rather than from a queue, so checks and exports
        // need no enqueued responses, however many are sent.
        devTool.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val reply = if (request.path == "/api/intercept-check") MockResponse().setResponseCode(checkCode).setBody(checkReply) else MockResponse()
                // The interceptor reads each reply up to end of stream.
                return reply.setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
            }
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun client(vararg interceptors: Interceptor = arrayOf(NetworkLogInterceptor(devTool.hostName, devTool.port))) =
        OkHttpClient.Builder().apply { interceptors.forEach { addInterceptor(it) } }.build()

    private fun OkHttpClient.get(path: String): Response =
        newCall(Request.Builder().url(app.url(path)).build()).execute()

    /** The next transaction exported to the dev-tool server, skipping its mock checks. */
    private fun nextExport(): JSONObject {
        // Loops because checks and exports share one recorded-request queue. It waits up to 5
        // seconds for each request, since exports leave off the calling thread.
        while (true) {
            val recorded = devTool.takeRequest(5, TimeUnit.SECONDS) ?: throw AssertionError("nothing exported")
            if (recorded.path == "/api/network-logs") return JSONObject(recorded.body.readUtf8())
        }
    }

    /**
     * Builds the expected image body: "data:image/", the format, ";base64," and the standard
     * Base64 of the bytes. For example, 16 bytes give a 24-character payload.
     */
    private fun dataUrl(format: String, bytes: ByteArray) = "data:image/$format;base64," + Base64.getEncoder().encodeToString(bytes)

    /**
     * Gives a size-byte array that is all zeros apart from the four-byte header copied over its
     * start. A size below 4 makes copyInto throw.
     */
    private fun png(size: Int) = ByteArray(size).also { byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47).copyInto(it) }

    // ── Export ────────────────────────────────────────────────────────────────

    @Test
    fun completedExchangeIsExportedAndTheCallerReadsTheWholeBody() {
        // The 100 ms headers delay gives durationMs a known lower bound, which is checked below.
        app.enqueue(MockResponse().setBody("pong").setHeader("X-Reply", "r").setHeadersDelay(100, TimeUnit.MILLISECONDS))
        // A POST, so the export carries a request body: "ping!" is 5 bytes.
        val request = Request.Builder().url(app.url("/ping")).header("X-Ask", "a").post("ping!".toRequestBody()).build()

        client().newCall(request).execute().use { assertEquals("pong", it.body!!.string()) }

        val t = nextExport()
        assertEquals("POST", t.getString("method"))
        assertEquals(app.url("/ping").toString(), t.getString("url"))
        // The request set "X-Ask", but the export is read under the lower-cased name.
        assertEquals("a", t.getJSONObject("requestHeaders").getString("x-ask"))
        assertEquals("ping!", t.getString("requestBody"))
        assertEquals(5, t.getLong("requestBodySize"))
        assertEquals(200, t.getInt("responseCode"))
        assertEquals("r", t.getJSONObject("responseHeaders").getString("x-reply"))
        assertEquals("pong", t.getString("responseBody"))
        assertEquals(4, t.getLong("responseBodySize"))
        assertTrue(t.getLong("durationMs") >= 100)
        assertFalse(t.getBoolean("isError"))
        // A success must export errorMessage as an empty string, because getString throws on a
        // missing key.
        assertEquals("", t.getString("errorMessage"))

        // A large body reaches the caller before all of it has arrived, and the caller still reads all of it.
        val big = "x".repeat(2_200_000)
        // throttleBody sends 1,100,000 bytes and then pauses 2 seconds, so the 2,200,000-byte body
        // cannot finish within 1 second. A response in hand before then shows the body was not
        // buffered first.
        app.enqueue(MockResponse().setBody(big).throttleBody(1_100_000, 2, TimeUnit.SECONDS))
        val startMs = System.currentTimeMillis()
        client().get("/big").use {
            assertTrue(System.currentTimeMillis() - startMs < 1_000)
            assertEquals(big, it.body!!.string())
        }
    }

    @Test
    fun failedExchangeIsExportedAsAnErrorAndTheCallerGetsTheException() {
        // OkHttp's default retry on connection failure can send the request a second time, so both
        // attempts must find a dropping response.
        repeat(2) { app.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }

        assertThrows(IOException::class.java) { client().get("/drop") }

        val t = nextExport()
        assertTrue(t.getBoolean("isError"))
        assertTrue(t.getString("errorMessage").isNotEmpty())
        // A call with no response exports code 0.
        assertEquals(0, t.getInt("responseCode"))
    }

    // ── Mocking ───────────────────────────────────────────────────────────────

    @Test
    fun mockReplyAnswersTheCallerAndIsNotExported() {
        // The check reply gives the code, body and headers. It gives no message, and the test
        // expects "Mocked".
        checkReply = """{"mocked": true, "responseCode": 418, "responseBody": "teapot", "responseHeaders": {"X-Mock": "yes"}}"""
        val client = client()

        client.get("/mocked").use {
            assertEquals(418, it.code)
            assertEquals("Mocked", it.message)
            assertEquals("yes", it.header("X-Mock"))
            assertEquals("teapot", it.body!!.string())
        }
        // No request reached the app server, so the mock replaced the real call.
        assertEquals(0, app.requestCount)

        // Exports leave in order, so the next one is the next real call's.
        checkReply = """{"mocked": false}"""
        app.enqueue(MockResponse())
        client.get("/real").close()
        // Had the mocked call been exported, this would read the "/mocked" URL instead.
        assertEquals(app.url("/real").toString(), nextExport().getString("url"))
    }

    @Test
    fun realCallGoesThroughWithoutAMock() {
        val mock   = """{"mocked": true, "responseCode": 418}"""
        // Binds a free port and closes it at once, so the interceptor's check meets a refused
        // connection.
        val closed = ServerSocket(0).use { it.localPort }
        // Each case must end in a real call: a reply with no "mocked" key, a non-200 check answer,
        // an unreachable dev tool, and mockingEnabled false despite a mocking reply.
        val cases  = listOf(
            Triple(200, """{"responseCode": 418}""", NetworkLogInterceptor(devTool.hostName, devTool.port)),
            Triple(500, mock, NetworkLogInterceptor(devTool.hostName, devTool.port)),
            Triple(200, mock, NetworkLogInterceptor(devTool.hostName, closed)),
            Triple(200, mock, NetworkLogInterceptor(devTool.hostName, devTool.port, mockingEnabled = false)),
        )
        for ((code, reply, interceptor) in cases) {
            checkCode  = code
            checkReply = reply
            app.enqueue(MockResponse().setBody("real"))
            client(interceptor).get("/").use { assertEquals("real", it.body!!.string()) }
        }
        // One real request per case proves that no case was mocked.
        assertEquals(cases.size, app.requestCount)
    }

    // ── Image bodies ──────────────────────────────────────────────────────────

    @Test
    fun imageBodyIsExportedAsDataUrlOrPlaceholder() {
        val bytes = png(16)
        val image = { MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bytes)) }

        app.enqueue(image())
        client().get("/a.png").close()
        assertEquals(dataUrl("png", bytes), nextExport().getString("responseBody"))

        app.enqueue(image())
        client(NetworkLogInterceptor(devTool.hostName, devTool.port, encodeImageBody = false)).get("/b.png").close()
        // With encodeImageBody off, a placeholder that names the type and byte count replaces the
        // body.
        assertEquals("[image/png 16 bytes — encoding disabled]", nextExport().getString("responseBody"))
    }

    @Test
    fun bodyExportRules() {
        val client = client()
        val svg    = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>"
        // 60,000 bytes is above the 50,000-character text cut, and its data URL runs over 80,000
        // characters, so the last assertion shows data URLs are not cut.
        val bigPng = png(60_000)

        // An image type that the magic bytes don't name takes its format from the Content-Type.
        app.enqueue(MockResponse().setHeader("Content-Type", "image/svg+xml; charset=utf-8").setBody(svg))
        // Text is cut at 50,000 characters, a data-URL is not.
        app.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("x".repeat(60_000)))
        app.enqueue(MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(bigPng)))
        // All three calls finish before any export is read, and nextExport returns them in call
        // order.
        listOf("/a.svg", "/big.txt", "/big.png").forEach { client.get(it).close() }

        // The format comes from the Content-Type with its parameters dropped: "image/svg+xml;
        // charset=utf-8" gives "svg+xml".
        assertEquals(dataUrl("svg+xml", svg.toByteArray()), nextExport().getString("responseBody"))
        // 60,000 characters are cut to 50,000.
        assertEquals(50_000, nextExport().getString("responseBody").length)
        assertEquals(dataUrl("png", bigPng), nextExport().getString("responseBody"))
    }

    // ── Chain ─────────────────────────────────────────────────────────────────

    @Test
    fun twoInstancesInOneChainCheckAndExportOnce() {
        val client = client(NetworkLogInterceptor(devTool.hostName, devTool.port), NetworkLogInterceptor(devTool.hostName, devTool.port))
        app.enqueue(MockResponse())

        client.get("/twice").close()
        nextExport()
        // Gives any second check or export time to arrive before the count below.
        Thread.sleep(500)

        // Both instances see the call, yet the dev-tool server gets only one check and one export.
        assertEquals(2, devTool.requestCount)
    }
}
