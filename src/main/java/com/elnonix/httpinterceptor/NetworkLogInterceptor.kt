/*
 * Intercepts OkHttp calls to optionally answer them with a mock fetched from a local server, and
 * exports a record of each real transaction to that same server. intercept tags the request so a
 * later pass skips the work, snapshots the request body, then asks checkMock before proceeding
 * down the chain. After the real call succeeds or fails, the finally block hands the captured
 * values to a single daemon thread, which encodes the response body and calls pushTransaction.
 * Both server calls go through postJson, a hand-built HTTP/1.1 POST over a raw socket that yields
 * the body of a 2xx reply or null.
 */
package com.elnonix.httpinterceptor

import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.Executors
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okio.Buffer
import org.json.JSONObject

class NetworkLogInterceptor @JvmOverloads constructor(
    private val serverHost: String = DEFAULT_HOST,
    private val serverPort: Int = DEFAULT_PORT,
    /** When `false`, [checkMock] is skipped entirely. */
    private val mockingEnabled: Boolean = true,
    /**
     * When `true`, image response bodies are Base64-encoded as data-URLs;
     * otherwise only a short placeholder with format and size is exported.
     */
    private val encodeImageBody: Boolean = true,
) : Interceptor {

    /**
     * One daemon thread runs exports in submission order, so a slow or unreachable server delays
     * the records but not the network call, and the thread does not keep the process alive.
     */
    private val exportExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "devtool-interceptor-export").apply { isDaemon = true }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // Skip if this request was already processed (prevents double-mock / double-log)
        if (chain.request().tag(AlreadyIntercepted::class.java) != null) {
            // The request is passed on untouched, so neither mocking nor export happens a second
            // time.
            return chain.proceed(chain.request())
        }

        // The tag travels with the rebuilt request into chain.proceed and into any mock response,
        // which is what the check above detects on a later pass.
        val request = chain.request().newBuilder()
            .tag(AlreadyIntercepted::class.java, AlreadyIntercepted)
            .build()
        val startNs = System.nanoTime()

        // A null body leaves the buffer empty and yields an empty string; an exception while
        // writing yields null, which omits requestBody from both the mock check and the export.
        val requestBodyStr = runCatching {
            val buffer = Buffer()
            request.body?.writeTo(buffer)
            buffer.readUtf8()
        }.getOrNull()

        // Ask the server whether this request should be answered with a mock.
        if (mockingEnabled) {
            // A mocked response returns here, before the try, so it is neither sent down the chain
            // nor exported.
            checkMock(request, requestBodyStr)?.let { return it }
        }

        // These are declared outside the try so the finally block sees whatever was captured
        // before a failure; after an exception response stays null and the record gets code 0.
        var response: Response? = null
        var responseBodyBytes: ByteArray? = null
        var responseContentType: String? = null
        var errorMsg = ""

        return try {
            response = chain.proceed(request)

            // Clone the body bytes so the original ResponseBody stream is untouched.
            response.body?.let { body ->
                val source = body.source()
                // Loads no more of the body than the export can use, MAX_IMAGE_BYTES, so a large or
                // streaming body is not read fully into memory before the caller sees it.
                source.request(MAX_IMAGE_BYTES.toLong())
                // The clone is read so the live buffer keeps its bytes for the caller, and the
                // count is capped. For example, a 3 MB body yields at most 1,048,576 bytes, while
                // a short body yields all of it.
                responseBodyBytes = source.buffer.clone().readByteArray(minOf(source.buffer.size, MAX_IMAGE_BYTES.toLong()))
            }
            responseContentType = response.header("Content-Type")

            response
        } catch (e: Exception) {
            // A non-empty errorMsg is what marks the exported record as an error; the exception
            // still reaches the caller.
            errorMsg = e.message ?: "Unknown network error"
            throw e
        } finally {
            // Integer division truncates, so 2,999,999 ns becomes 2 ms.
            val durationMs = (System.nanoTime() - startNs) / NS_PER_MS
            val capturedResponse = response
            val capturedResponseBytes = responseBodyBytes
            val capturedResponseCt = responseContentType
            val capturedError = errorMsg

            // Encoding and the socket post run on the export thread, not on the caller's thread.
            exportExecutor.execute {
                val capturedResponseBody = capturedResponseBytes?.let { bytes ->
                    encodeBodyForExport(bytes, capturedResponseCt)
                }
                pushTransaction(
                    request              = request,
                    response             = capturedResponse,
                    requestBody          = requestBodyStr,
                    responseBody         = capturedResponseBody,
                    durationMs           = durationMs,
                    errorMsg             = capturedError,
                )
            }
        }
    }

    // ── Mock check ────────────────────────────────────────────────────────────

    private fun checkMock(request: Request, requestBody: String?): Response? = try {
        // Headers with repeated names are joined into one comma-separated string per name.
        val checkBody = JSONObject().apply {
            put("url", request.url.toString())
            put("method", request.method)
            put("requestHeaders", JSONObject(request.headers.toMultimap().mapValues { it.value.joinToString(", ") }))
            if (requestBody != null) put("requestBody", requestBody)
        }

        val respBody = postJson("/api/intercept-check", checkBody.toString())

        if (respBody == null) {
            null
        } else {
            val respJson = JSONObject(respBody)
            // A null reply (unreachable, non-2xx) or a missing or false "mocked" lets the real
            // call proceed, and any parse or build error is caught below with the same outcome.
            if (!respJson.optBoolean("mocked", false)) null else buildMockResponse(request, respJson)
        }
    } catch (e: Exception) {
        null
    }

    private fun buildMockResponse(request: Request, json: JSONObject): Response {
        // Missing fields default to code 200 and an empty body, and the body's media type is fixed
        // to application/json.
        val mockCode    = json.optInt("responseCode", 200)
        val mockBody    = json.optString("responseBody", "")
        val mockHeaders = json.optJSONObject("responseHeaders")

        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(mockCode)
            .message("Mocked")
            .body(mockBody.toResponseBody(JSON_MEDIA_TYPE.toMediaType()))
            .apply {
                // Each key of responseHeaders is added with addHeader, so it is appended beside
                // any header of the same name rather than replacing it.
                mockHeaders?.keys()?.forEach { key ->
                    addHeader(key, mockHeaders.getString(key))
                }
            }
            .build()
    }

    // ── Export ────────────────────────────────────────────────────────────────

    private fun pushTransaction(
        request: Request,
        response: Response?,
        requestBody: String?,
        responseBody: String?,
        durationMs: Long,
        errorMsg: String,
    ) {
        // Any failure while building or sending the record is swallowed, so the export thread
        // keeps serving later records.
        try {
            val payload = JSONObject().apply {
                put("id", UUID.randomUUID().toString())
                put("timestampMs", System.currentTimeMillis())
                put("method", request.method)
                put("url", request.url.toString())
                put("requestHeaders", JSONObject(request.headers.toMultimap().mapValues { it.value.joinToString(", ") }))
                // contentLength is -1 when a body's length is unknown and 0 when there is no body.
                if (requestBody != null) put("requestBody", requestBody.take(MAX_BODY_SIZE))
                put("requestBodySize", request.body?.contentLength() ?: 0L)
                put("responseCode", response?.code ?: 0)
                put("responseMessage", response?.message ?: "")
                put("responseHeaders", if (response != null) JSONObject(response.headers.toMultimap().mapValues { it.value.joinToString(", ") }) else JSONObject())
                // Text bodies are cut to MAX_BODY_SIZE characters, while data URLs are kept whole
                // so the Base64 stays decodable; their size is already bounded by MAX_IMAGE_BYTES.
                if (responseBody != null) put("responseBody", if (responseBody.startsWith(DATA_URL_PREFIX)) responseBody else responseBody.take(MAX_BODY_SIZE))
                put("responseBodySize", response?.body?.contentLength() ?: 0L)
                put("durationMs", durationMs)
                put("isError", errorMsg.isNotEmpty())
                put("errorMessage", errorMsg)
            }
            postJson("/api/network-logs", payload.toString())
        } catch (e: Exception) {
            // Export failures are ignored.
        }
    }

    // ── Raw socket POST ───────────────────────────────────────────────────────

    private fun postJson(path: String, body: String): String? = try {
        // Each call opens a fresh connection and sends Connection: close, so reading the input to
        // its end collects the whole reply. Connect and each read time out after 2,000 ms, and any
        // failure returns null.
        Socket().use { socket ->
            socket.connect(InetSocketAddress(serverHost, serverPort), EXPORT_TIMEOUT_MS)
            socket.soTimeout = EXPORT_TIMEOUT_MS

            val bodyBytes  = body.toByteArray(Charsets.UTF_8)
            val headerText = buildString {
                append("POST $path HTTP/1.1\r\n")
                append("Host: $serverHost:$serverPort\r\n")
                append("Content-Type: $JSON_MEDIA_TYPE; charset=utf-8\r\n")
                // Content-Length counts UTF-8 bytes, not characters, so non-ASCII bodies are
                // framed correctly.
                append("Content-Length: ${bodyBytes.size}\r\n")
                append("Connection: close\r\n")
                append("\r\n")
            }.toByteArray(Charsets.UTF_8)

            socket.getOutputStream().apply {
                write(headerText)
                write(bodyBytes)
                flush()
            }

            parseHttpResponse(socket.getInputStream().readBytes())
        }
    } catch (e: Exception) {
        null
    }

    private fun parseHttpResponse(bytes: ByteArray): String? {
        val sep = indexOfHeaderEnd(bytes).takeIf { it >= 0 } ?: return null
        val statusLine = String(bytes, 0, sep).lineSequence().firstOrNull() ?: return null
        // For example, "HTTP/1.1 200 OK" splits on spaces to give 200. A missing separator, an
        // unparsable status line or a code outside 200..299 gives null.
        val statusCode = statusLine.split(' ').getOrNull(1)?.toIntOrNull() ?: return null
        if (statusCode !in 200..299) return null
        // The offset skips the four separator bytes so the slice starts at the body.
        return String(bytes, sep + 4, bytes.size - sep - 4, Charsets.UTF_8)
    }

    private fun indexOfHeaderEnd(bytes: ByteArray): Int {
        val sep = byteArrayOf(CR, LF, CR, LF)
        // For arrays shorter than 4 bytes the range is empty and -1 is returned.
        return (0..bytes.size - 4).firstOrNull { i ->
            bytes[i] == sep[0] && bytes[i + 1] == sep[1] && bytes[i + 2] == sep[2] && bytes[i + 3] == sep[3]
        } ?: -1
    }

    // ── Image encoding ────────────────────────────────────────────────────────

    private fun encodeBodyForExport(bytes: ByteArray, contentType: String?): String {
        val ct          = contentType?.lowercase() ?: ""
        val ctIsImage   = ct.startsWith("image/")
        val magicFormat = detectImageFormat(bytes)

        // An image is detected when either the Content-Type or the leading bytes say so; otherwise
        // the bytes are decoded as UTF-8 text.
        if (!ctIsImage && magicFormat == null) return String(bytes, Charsets.UTF_8)

        // The byte signature wins over the header. With only the header, "image/svg+xml;
        // charset=utf-8" gives "svg+xml", and a bare "image/" gives "octet-stream".
        val format = magicFormat
            ?: ct.substringAfter("image/", "").substringBefore(';').trim().ifEmpty { "octet-stream" }

        if (!encodeImageBody) return "[image/$format ${bytes.size} bytes — encoding disabled]"

        val capped = if (bytes.size > MAX_IMAGE_BYTES) bytes.copyOf(MAX_IMAGE_BYTES) else bytes
        // NO_WRAP keeps the Base64 on one line, so the data URL has no line breaks.
        val b64    = Base64.encodeToString(capped, Base64.NO_WRAP)
        return "${DATA_URL_PREFIX}image/$format;base64,$b64"
    }

    private fun detectImageFormat(bytes: ByteArray): String? {
        // Twelve bytes are required because the last signature reads up to index 11, so shorter
        // bodies are never recognized.
        if (bytes.size < 12) return null
        return when {
            bytes[0] == 0x89.toByte() && bytes[1] == 0x50.toByte() &&
            bytes[2] == 0x4E.toByte() && bytes[3] == 0x47.toByte() -> "png"
            bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() &&
            bytes[2] == 0xFF.toByte()                               -> "jpeg"
            bytes[0] == 0x47.toByte() && bytes[1] == 0x49.toByte() &&
            bytes[2] == 0x46.toByte() && bytes[3] == 0x38.toByte() -> "gif"
            bytes[0] == 0x52.toByte() && bytes[1] == 0x49.toByte() &&
            bytes[2] == 0x46.toByte() && bytes[3] == 0x46.toByte() &&
            bytes[8] == 0x57.toByte() && bytes[9] == 0x45.toByte() &&
            bytes[10] == 0x42.toByte() && bytes[11] == 0x50.toByte() -> "webp"
            bytes[0] == 0x42.toByte() && bytes[1] == 0x4D.toByte() -> "bmp"
            else -> null
        }
    }

    companion object {
        const val DEFAULT_HOST               = "localhost"
        const val DEFAULT_PORT               = 8080
        /**
         * MAX_BODY_SIZE counts characters of text bodies, while MAX_IMAGE_BYTES caps both the
         * bytes copied from a response and the bytes that are Base64-encoded.
         */
        private const val MAX_BODY_SIZE      = 50_000
        private const val EXPORT_TIMEOUT_MS  = 2_000
        private const val JSON_MEDIA_TYPE    = "application/json"
        private const val DATA_URL_PREFIX    = "data:"
        private const val MAX_IMAGE_BYTES    = 1_048_576
        private const val NS_PER_MS          = 1_000_000L
        private const val CR: Byte = 13
        private const val LF: Byte = 10
    }
}
