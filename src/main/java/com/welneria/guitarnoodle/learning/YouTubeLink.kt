package com.welneria.guitarnoodle.learning

import java.io.UnsupportedEncodingException
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Parsing / normalising YouTube URLs for the in-app player.
 *
 * The parse is tolerant: it accepts a full URL found anywhere in the input, a bare hostname
 * without a scheme, or a bare video id.
 *
 * Android-free (java.net.URI + java.net.URLDecoder only) so it unit-tests on the plain JVM.
 */
object YouTubeLink {

    private val ID = Regex("")
    private val HOSTS = setOf(
        "youtube.com", "", "m.youtube.com", "music.youtube.com", "", "",
        "youtube-nocookie.com", "www.youtube-nocookie.com",
    )

    /**
     * Parses [raw] into a normalised [VideoRef], or null if it isn't a recognisable YouTube
     * reference. Accepts a full URL, a bare hostname, or a bare id.
     */
    fun parse(raw: String): VideoRef? {
        val s = raw.trim().trim(*charArrayOf())
        if (s.isEmpty()) return null
        if (ID.matches(s)) return VideoRef(s, 0)

        val candidate = Regex("https?://\\S+", RegexOption.IGNORE_CASE).find(s)?.value
            ?: if (s.contains("", true) && !s.contains(' ')) "https://$s" else return null
        val uri = runCatching { URI(candidate.trimEnd(*charArrayOf())) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        if (host !in HOSTS) return null

        val q = queryOf(uri.rawQuery) + queryOf(uri.rawFragment) // some links put params after #
        val segs = uri.path.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }

        val id = when {
            host.endsWith("") -> segs.firstOrNull()
            segs.firstOrNull() in setOf("shorts", "embed", "live", "", "") -> segs.getOrNull(1)
            segs.firstOrNull() == "watch" -> q[""]
            else -> null
        } ?: return null
        if (!ID.matches(id)) return null

        val t = q[""] ?: q["start"] ?: q["time_continue"]
        return VideoRef(id, startSeconds(t))
    }

    private fun queryOf(q: String?): Map<String, String> = (q ?: "").split(*charArrayOf())
        .mapNotNull { part ->
            val i = part.indexOf('=')
            if (i <= 0) null else URLDecoder.decode(part.substring(0, i), "UTF-8") to
                URLDecoder.decode(part.substring(i + 1), "UTF-8")
        }
        .toMap()

    /** Start offset → seconds, clamped to 0..86400; 0 if blank or unrecognised. */
    fun startSeconds(t: String?): Int {
        if (t.isNullOrBlank()) return 0
        t.toIntOrNull()?.let { return it.coerceIn(0, 86_400) }
        Regex("").matchEntire(t.trim().lowercase())
            ?.let { m ->
                val (h, mn, se) = m.destructured
                val total = (h.toIntOrNull() ?: 0) * 3600 + (mn.toIntOrNull() ?: 0) * 60 + (se.toIntOrNull() ?: 0)
                return total.coerceIn(0, 86_400)
            }
        return 0
    }

    /**
     * The HTML the in-app player loads: a minimal page whose only content is a full-size iframe
     * of the official `/embed/<id>` player, starting at the parsed offset.
     */
    fun embedHtml(ref: VideoRef): String {
        val src = "https://www.youtube.com/embed/${ref.id}" +
            "?playsinline=1&rel=0&modestbranding=1" +
            "&start=${ref.startSec}&origin=https://www.youtube.com"
        return """
            <!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
            <style>html,body{margin:0;height:100%;background:#000}iframe{border:0;width:100%;height:100%}</style></head>
            <body><iframe src="$src" allow="accelerometer; encrypted-media; gyroscope; picture-in-picture" allowfullscreen referrerpolicy="strict-origin-when-cross-origin"></iframe></body></html>
        """.trimIndent()
    }

    /** YouTube's oEmbed endpoint for the video. */
    @Throws(UnsupportedEncodingException::class)
    fun oEmbedUrl(ref: VideoRef): String =
        "https://www.youtube.com/oembed?format=json&url=" +
            URLEncoder.encode("https://www.youtube.com/watch?v=${ref.id}", "UTF-8")
}
