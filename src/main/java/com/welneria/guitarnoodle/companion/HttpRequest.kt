package com.welneria.guitarnoodle.companion

/** One HTTP call as a [HttpTransport] sends it: method, full URL, headers, optional body, timeout. */
class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val timeoutMs: Int,
)
