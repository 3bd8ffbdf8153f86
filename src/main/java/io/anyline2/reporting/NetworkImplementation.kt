package io.anyline2.reporting

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI

/** Plain HTTP requests for the library. */
class NetworkImplementation @JvmOverloads constructor(
    private val connectTimeoutMs: Int = 5000,
    private val readTimeoutMs: Int = 10000
) {
    /**
     * @return the response body of GET [url]
     * @throws IOException when the request fails or the answer is not 2xx (the message holds the body)
     */
    @Throws(IOException::class)
    fun get(url: String): String {
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.requestMethod = "GET"
            val status = connection.responseCode
            val ok = status in 200..299
            val body = (if (ok) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            if (!ok) throw IOException("GET $url answered $status: $body")
            return body
        } finally {
            connection.disconnect()
        }
    }
}
