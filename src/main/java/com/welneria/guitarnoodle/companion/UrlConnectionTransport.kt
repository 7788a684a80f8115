/*
 * Sends one HttpRequest through HttpURLConnection and returns the status with the whole body read
 * into memory.
 */
package com.welneria.guitarnoodle.companion

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Default client built on HttpURLConnection. */
class UrlConnectionTransport : HttpTransport {
    @Throws(IOException::class)
    override fun send(req: HttpRequest): HttpResult {
        val conn = URL(req.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = req.method
            // The connect timeout is capped at 5 s, so a timeoutMs of 60000 gives a 5000 connect
            // and a 60000 read.
            conn.connectTimeout = minOf(req.timeoutMs, 5_000)
            conn.readTimeout = req.timeoutMs
            // A 3xx reply comes back as is, because redirects are not followed.
            conn.instanceFollowRedirects = false
            for ((k, v) in req.headers) conn.setRequestProperty(k, v)
            val body = req.body
            if (body != null) {
                conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.outputStream.use { it.write(body) }
            }
            val status = conn.responseCode
            // Statuses from 400 up are read from errorStream, which can be null, and a null stream
            // gives an empty body.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val bytes = stream?.use { it.readBytes() } ?: ByteArray(0)
            return HttpResult(status, bytes)
        } finally {
            conn.disconnect()
        }
    }
}
