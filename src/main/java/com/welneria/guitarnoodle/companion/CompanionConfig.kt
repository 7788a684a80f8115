package com.welneria.guitarnoodle.companion

import java.net.URI

/**
 * Normalizes a typed companion address to `{scheme}://{host}:{port}`, or returns
 * null when it isn't usable (never throws). Accepted: `host(:port)` with an optional
 * `http://` or `https://` prefix; a missing scheme means http, and the port defaults
 * to 8765 when omitted.
 */
object CompanionConfig {
    fun normalize(raw: String): String? {
        val s = raw.trim()
        if (s.isEmpty()) return null
        // Inner whitespace rejects the whole address instead of being stripped.
        if (s.any { it.isWhitespace() }) return null

        val scheme: String
        val rest: String
        when {
            s.startsWith("https://", ignoreCase = true) -> {
                scheme = "https://"; rest = s.substringAfter("://")
            }
            s.startsWith("http://", ignoreCase = true) -> {
                scheme = "http://"; rest = s.substringAfter("://")
            }
            else -> {
                scheme = "http://"; rest = s
            }
        }

        // Trailing slashes are removed, so "box:8765/" is accepted.
        val hostPort = rest.trimEnd('/')
        if (hostPort.isEmpty()) return null

        // java.net.URI throws on malformed input; an authority it can't read as a
        // server leaves the host null.
        val uri = try { URI("$scheme$hostPort") } catch (e: Exception) { return null }
        val host = uri.host ?: return null
        // The host must be at least 3 characters and contain a letter or digit.
        if (host.length < 3 || host.none { it.isLetterOrDigit() }) return null
        // Only an empty path is accepted, with no query, user info or fragment,
        // and a port in 1..65535.
        val path = uri.path ?: ""
        if (path.isNotEmpty() && path != "/") return null
        if (uri.query != null || uri.userInfo != null || uri.fragment != null) return null

        // URI reports -1 when no port was given.
        val port = if (uri.port == -1) 8765 else uri.port
        if (port !in 1..65535) return null

        return "${uri.scheme.lowercase()}://$host:$port"
    }
}
