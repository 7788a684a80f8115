/*
 * Turns pasted text into a canonical Facebook video URL, or null when no recognised shape fits. It
 * takes the first http(s) URL in the text. Failing that, it accepts a lone facebook.com or
 * fb.watch link and prefixes it with https. The link is parsed with URI, its host checked against
 * an allowed set, and its path and query split into parts. Video shapes are then tried in a fixed
 * order. embedHtml wraps a URL in a full-screen page that plays it through Facebook's video
 * plugin.
 */
package com.welneria.guitarnoodle.learning

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * Turns a pasted Facebook link into a canonical video URL that the embedded Facebook player iframe accepts,
 * or null when the link is not one of the recognised video shapes.
 */
object FacebookLink {
    private val HOSTS = setOf(
        "facebook.com", "", "m.facebook.com", "web.facebook.com",
        "mbasic.facebook.com", "business.facebook.com", "fb.watch",
    )
    /**
     * A numeric video id of 6 to 25 digits: "1234567890" matches, "12345" does not.
     */
    private val NUM = Regex("^[0-9]{6,25}$")
    private val CODE = Regex("")

    fun parse(raw: String): String? {
        val s = raw.trim().trim(*charArrayOf())
        val urlRegex = Regex("https?://\\S+", RegexOption.IGNORE_CASE)
        // Without an explicit URL, only a single bare Facebook host link is accepted.
        val token = urlRegex.find(s)?.value
            ?: if (s.contains(' ')) return null
               else if (!s.contains("facebook.com", true) && !s.startsWith("fb.watch", true)) return null
               else "https://$s"
        // A malformed link makes the URI constructor throw, and that becomes null instead of an
        // exception.
        val uri = try { URI(token.trimEnd(*charArrayOf())) } catch (e: Exception) { return null }
        // Lowercasing makes "M.Facebook.COM" compare equal to the set entry; a URI with no host
        // yields null.
        val host = uri.host?.lowercase() ?: return null
        if (host !in HOSTS) return null
        val path = uri.path.orEmpty().split(*charArrayOf()).filter { it.isNotEmpty() }
        val q = uri.rawQuery.orEmpty().split(*charArrayOf()).mapNotNull {
            val i = it.indexOf('=')
            // Pairs with no '=' or an empty name are dropped and both sides are URL-decoded; with
            // duplicate names, toMap keeps the last.
            if (i <= 0) null else URLDecoder.decode(it.substring(0, i), "UTF-8") to
                URLDecoder.decode(it.substring(i + 1), "UTF-8")
        }.toMap()
        if (host == "fb.watch") {
            val code = path.firstOrNull()?.takeIf { CODE.matches(it) } ?: return null
            return "https://fb.watch/$code/"
        }
        if (path.firstOrNull() == "watch") {
            val id = q[""]?.takeIf { NUM.matches(it) } ?: return null
            return "https://www.facebook.com/watch/?v=$id"
        }
        if (path.firstOrNull() == "video.php") {
            val id = q[""]?.takeIf { NUM.matches(it) } ?: return null
            return "https://www.facebook.com/watch/?v=$id"
        }
        // Both "reel" and "reels" links are rewritten to the singular /reel/ form.
        if (path.firstOrNull() in setOf("reel", "reels")) {
            val id = path.getOrNull(1)?.takeIf { NUM.matches(it) } ?: return null
            return "https://www.facebook.com/reel/$id"
        }
        if (path.firstOrNull() == "share" && path.getOrNull(1) in setOf("", "", "", "")) {
            val code = path.getOrNull(2)?.takeIf { CODE.matches(it) } ?: return null
            return "https://www.facebook.com/share/${path[1]}/$code/"
        }
        // A page's video: the first numeric segment after "/videos/".
        if (path.size >= 3 && path[1] == "videos") {
            val id = path.drop(2).firstOrNull { NUM.matches(it) } ?: return null
            return "https://www.facebook.com/${path[0]}/videos/$id/"
        }
        // Any other path, such as a profile or photo link, is rejected.
        return null
    }

    /** A full-screen page that plays [url] through Facebook's video plugin iframe. */
    fun embedHtml(url: String): String {
        // Encoding keeps the video URL's own '?', '&' and '=' from splitting the plugin's query
        // string.
        val href = URLEncoder.encode(url, "UTF-8")
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000}iframe{border:0;width:100%;height:100%}</style></head>
<body><iframe src="https://www.facebook.com/plugins/video.php?show_text=false&width=560&href=$href" allow="autoplay; clipboard-write; encrypted-media; picture-in-picture" allowfullscreen scrolling="no"></iframe></body></html>"""
    }
}
