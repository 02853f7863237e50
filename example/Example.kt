// An app's part, and no more: an OkHttpClient with NetworkLogInterceptor at its defaults,
// a GET of each URL given as an argument.
package example

import com.elnonix.httpinterceptor.NetworkLogInterceptor
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * One second is a guess at how long the exports need; any that are still unsent when main returns
 * are lost.
 */
private const val EXPORT_WAIT_MS = 1_000L

fun main(args: Array<String>) {
    val client = OkHttpClient.Builder()
        .addInterceptor(NetworkLogInterceptor())
        .build()

    for (url in args) {
        // use closes each response once its body is read, which frees the connection for the next
        // URL.
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            println("${response.code} ${response.message}, ${response.body?.bytes()?.size ?: 0} bytes: $url")
        }
    }

    // Exports go out on a daemon thread, which ends with the program: give them time to leave.
    Thread.sleep(EXPORT_WAIT_MS)
}
