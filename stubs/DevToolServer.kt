// Stand-in for the desktop dev-tool server that NetworkLogInterceptor talks to; that program
// cannot be had here. It serves only the two endpoints the interceptor calls, on this machine.
// Usage: DevToolServer [rules.json] [port]
package stubs

import com.elnonix.httpinterceptor.NetworkLogInterceptor
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

fun main(args: Array<String>) {
    val port  = args.firstNotNullOfOrNull { it.toIntOrNull() } ?: NetworkLogInterceptor.DEFAULT_PORT
    val rules = args.firstOrNull { it.toIntOrNull() == null }
        ?.let { JSONArray(File(it).readText()) }
        ?.let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        .orEmpty()

    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    // ── Export ────────────────────────────────────────────────────────────────
    server.createContext("/api/network-logs") { exchange ->
        val t = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        println(
            "${t.optString("method")} ${t.optString("url")} -> ${t.optInt("responseCode")}" +
            " in ${t.optLong("durationMs")} ms, isError=${t.optBoolean("isError")} ${t.optString("errorMessage")}" +
            " | requestBody=${oneLine(t.optString("requestBody"))} | responseBody=${oneLine(t.optString("responseBody"))}"
        )
        reply(exchange, "{}")
    }

    // ── Mock check ────────────────────────────────────────────────────────────
    server.createContext("/api/intercept-check") { exchange ->
        val check = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val rule  = rules.firstOrNull { rule ->
            rule.optString("method").equals(check.optString("method"), ignoreCase = true) &&
                rule.optString("url") == check.optString("url")
        }
        val answer = if (rule == null) JSONObject().put("mocked", false) else JSONObject(rule.toString()).put("mocked", true)
        reply(exchange, answer.toString())
    }

    server.start()
    println("Dev-tool stand-in listening on ${server.address}, ${rules.size} mock rule(s)")
}

private fun oneLine(text: String) = text.replace("\r", "\\r").replace("\n", "\\n")

/** Answers 200 with a Content-Length, since the interceptor removes no chunked framing. */
private fun reply(exchange: HttpExchange, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}
