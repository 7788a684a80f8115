package com.welneria.guitarnoodle.learning

import java.net.URLEncoder

/**
 * Finding chord info on the web and reading it. We never invent chords —
 * we only extract what a page actually lists as chords, rank sources by
 * trust, and hand the caller a preview for the user to accept or reject.
 */
object ChordFinding {

    /** Sites whose structure we understand, with their trust score. */
    private val SITES: Map<String, Int> = mapOf(
        "ultimate-guitar.com" to 100, "e-chords.com" to 80, "chordie.com" to 72,
        "guitartuna.com" to 66, "topchords.com" to 62, "azchords.com" to 60,
        "chords-and-tabs.net" to 56, "cifraclub.com" to 52, "free-chords.com" to 50,
        "chordsworld.com" to 48, "guitarchords.org" to 40, "lyricsandchords.com" to 40,
        "chordtela.com" to 25,
    )

    /** Search-engine URLs for the song's chord pages. */
    fun searchUrls(title: String, artist: String): List<String> {
        val q = URLEncoder.encode(
            "${title.trim()} ${artist.trim()} chords".replace(Regex("\\s+"), " ").trim(), "UTF-8")
        return listOf("https://lite.duckduckgo.com/lite/?q=$q",
                      "https://www.bing.com/search?q=$q")
    }

    /**
     * Search pages wrap their results ("//duckduckgo.com/l/?uddg=<enc>",
     * "/ck/a?...&u=a1<base64-url>", "/url?q=..."). Unwrap to the real URL,
     * or null if it isn't an external http page. Pure, testable.
     */
    fun unwrap(href: String): String? {
        var h = href.trim()
        // Protocol-relative links get https so URI parsing yields a host.
        if (h.startsWith("//")) h = "https:$h"
        val u = try { java.net.URI(h) } catch (_: Exception) { return null }
        val host = u.host?.lowercase() ?: return null
        // rawQuery (not query!) — decoding the full-decoded query would turn an
        // encoded `&` inside a value (e.g. a filename "AT&T") into a bogus
        // param split and drop the trailing pair.
        val q = (u.rawQuery ?: "").split('&').mapNotNull {
            // Pairs without "=" or with an empty name are ignored.
            val i = it.indexOf('='); if (i <= 0) null else it.substring(0, i) to it.substring(i + 1)
        }.toMap()
        h = when {
            host.endsWith("duckduckgo.com") -> q["uddg"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            host.endsWith("bing.com") && u.path.startsWith("/ck/") ->
                q["u"]?.let { decodeBing(java.net.URLDecoder.decode(it, "UTF-8")) }
            host.endsWith("google.com") && u.path == "/url" -> q["q"]?.let { java.net.URLDecoder.decode(it, "UTF-8") }
            // Other search-engine and microsoft.com links without a wrapped target are internal,
            // so they are dropped.
            host.endsWith("duckduckgo.com") || host.endsWith("bing.com") ||
            host.endsWith("google.com") || host.endsWith("microsoft.com") -> null
            else -> h
        } ?: return null
        return h.takeIf { it.startsWith("http://") || it.startsWith("https://") }
    }

    private fun decodeBing(v: String): String? = try {
        if (v.startsWith("a1"))
            java.util.Base64.getUrlDecoder().decode(
                v.drop(2) + "=".repeat((4 - v.drop(2).length % 4) % 4)).decodeToString()
        else v
    } catch (_: Exception) { null }

    private val WORDS = Regex("[a-z0-9]+")
    private fun words(s: String) = WORDS.findAll(s.lowercase()).map { it.value }
        .filter { it.length > 1 && it !in setOf("the", "by", "of", "and", "chords", "chord", "guitar", "ver", "version") }.toSet()

    /**
     * Score raw result links into up to [limit] candidates, best first,
     * by site trust, result position, title-token overlap (a page that
     * misses the title entirely is penalized) and artist overlap.
     */
    fun rank(links: List<PageLink>, title: String, artist: String, limit: Int = 6): List<ChordSource> {
        val t = words(title); val ar = words(artist)
        // The song's own words, taken out of a URL before the skip list is checked, so "Piano Man"
        // or "The Promise" isn't skipped as a piano or pro page.
        val own = Regex("\\b(?:${(t + ar).joinToString("|")})\\b")
        val out = LinkedHashMap<String, ChordSource>()
        links.forEachIndexed { i, link ->
            val url = unwrap(link.href) ?: return@forEachIndexed
            val host = try { java.net.URI(url).host?.lowercase()?.removePrefix("www.") }
                       catch (_: Exception) { null } ?: return@forEachIndexed
            // The dot prefix matches only real subdomains, so a host that merely ends in a site's
            // name is not matched.
            val (key, tier) = SITES.entries.firstOrNull { host == it.key || host.endsWith(".${it.key}") }
                ?: return@forEachIndexed
            val low = url.lowercase()
            val rest = low.replace(own, "")
            if (SKIP.any { it in rest }) return@forEachIndexed
            if (host.endsWith("ultimate-guitar.com") && ("/tab/" !in low || "-chords-" !in low)) return@forEachIndexed
            // Only the path and link text are scored, so the site's own domain name does not count
            // as overlap.
            val lw = words(low.substringAfter("//").substringAfter('/') + " " + link.text)
            // Site trust minus result position, so chordie.com as the fifth link (i = 4) starts at
            // 72 - 4 = 68.
            var score = tier - i
            if (t.isNotEmpty()) {
                val hit = t intersect lw
                // Multiplying before dividing keeps partial overlap from truncating to zero: 2 of
                // 3 title words gives 30 * 2 / 3 = 20.
                score += 30 * hit.size / t.size
                if (hit.isEmpty()) score -= 60   // ignores the title
            }
            if (ar.isNotEmpty() && (ar intersect lw).isNotEmpty()) score += 15
            if (host.endsWith("ultimate-guitar.com")) score += 5
            // The first occurrence of a URL wins, so a page listed by both engines keeps its
            // earlier, higher score.
            out.putIfAbsent(url,
                ChordSource(url, key, link.text.trim().take(90).ifBlank { key }, score))
        }
        return out.values.sortedByDescending { it.score }.take(limit)
    }

    private val SKIP = listOf("ukulele", "-bass", "/bass", "piano", "drum", "pro-", "-pro",
        "official", "/artist/", "lesson", "tutorial", "karaoke", "midi", "-tabs-", "/tabs/")

    // ── extraction ──────────────────────────────────────────────

    private val FILLER = Regex("^(?:\\(?[xX]?\\d{1,2}[xX]?\\)?|\\|+|-+|/+|\\.\\.\\.|\\*+|%|N\\.?C\\.?|nc|[x0-9]{6})\$")
    private val INLINE = Regex("\\[([^\\]\\[]{1,12})\\]")
    private val CAPO = Regex("(?i)\\bcapo\\s*(?:on|at|:|-)?\\s*(?:fret\\s*)?(\\d{1,2})\\s*(?:st|nd|rd|th)?")
    private val KEY = Regex("(?im)^\\s*key\\s*(?:of)?\\s*[:\\-]?\\s*([A-G][#b]?)\\s*(m(?:in(?:or)?)?\\b|maj(?:or)?\\b)?\\s*$")

    // Only capital-initial tokens can be chords; the spelling is resolved by ChordText.
    private fun strictChord(tok: String): String? =
        if (tok.firstOrNull()?.isUpperCase() == true) ChordText.canonical(tok) else null

    /**
     * Read chord words from chord-site text. Never guesses: a line with
     * any word that is neither a chord nor filler is dropped, and the
     * caller shows this preview for the user to accept or reject.
     */
    @Suppress("ReturnCount")
    fun extract(text: String): ChordProposal? {
        val counts = LinkedHashMap<String, Int>()
        var lines = 0
        for (raw in text.lineSequence()) {
            val line = raw.replace(Regex("\\[/?(?:tab|ch)\\]"), " ").trim()
            // Lines longer than 160 characters are treated as prose.
            if (line.isEmpty() || line.length > 160) continue
            // inline/bracketed form: "[Am] Some lyric [G]"
            val inline = INLINE.findAll(line).mapNotNull { strictChord(it.groupValues[1].trim()) }.toList()
            // Bracketed chords count only if every bracket on the line is a chord; otherwise the
            // line falls through to token parsing.
            if (inline.isNotEmpty() && INLINE.findAll(line).count() == inline.size) {
                inline.forEach { counts.merge(it, 1, Int::plus) }; lines++; continue
            }
            val toks = line.split(Regex("[\\s]+")).filter { it.isNotEmpty() }
            if (toks.isEmpty()) continue
            val chords = ArrayList<String>()
            for (tok in toks) {
                val bare = tok.trim('(', ')', '*')
                strictChord(bare)?.let { chords += it; continue }
                if (FILLER.matches(bare) || bare.isEmpty()) continue
                // One unrecognized word discards the whole line, including chords already
                // collected from it.
                chords.clear(); break          // prose → not a chord line
            }
            if (chords.isEmpty()) continue
            chords.forEach { counts.merge(it, 1, Int::plus) }; lines++
        }
        // At least two distinct chords across two chord lines are required before a proposal is
        // made.
        if (counts.size < 2 || lines < 2) return null
        // A capo outside frets 1 to 11, or none at all, is reported as 0.
        val capo = CAPO.find(text)?.groupValues?.get(1)?.toIntOrNull()?.takeIf { it in 1..11 } ?: 0
        // "m", "min" and "minor" give a minor key, while "maj" and "major" add nothing, so "Key of
        // A minor" yields "Am".
        val key = KEY.find(text)?.let { m ->
            m.groupValues[1] + if (m.groupValues[2].startsWith("m", true) &&
                !m.groupValues[2].startsWith("maj", true)) "m" else ""
        }
        return ChordProposal(counts.keys.toList(), counts, capo, key, lines)
    }
}
