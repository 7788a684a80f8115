package com.welneria.guitarnoodle.stubs

import com.welneria.guitarnoodle.learning.PageLink
import com.welneria.guitarnoodle.learning.PageReader
import java.io.File
import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Stand-in for the web pages the chord finder reads (the web and a page-running WebView can't be
 * had here). Answers each URL from the local HTML pages in stubs/pages: any search-engine URL gets
 * `search.html`, any other URL the page named after its host (`e-chords.com.html`); an unknown
 * host does not load. Links and text are read from the HTML for real, with jsoup.
 */
class StandInPages(private val dir: File = File("stubs/pages")) : PageReader {
    private var page: Document? = null

    override suspend fun open(url: String): Boolean {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase()?.removePrefix("www.") ?: return false
        val name = if (SEARCH.any { host.endsWith(it) }) "search.html" else "$host.html"
        val file = File(dir, name)
        page = if (file.isFile) Jsoup.parse(file, "UTF-8", url) else null
        return page != null
    }

    override suspend fun links(): List<PageLink>? =
        page?.select("a[href]")?.map { PageLink(it.absUrl("href"), it.text().trim().take(120)) }

    // wholeText keeps the line breaks of the page, as a browser's innerText does for a chord sheet.
    override suspend fun text(): String? = page?.body()?.wholeText()

    override fun close() { page = null }

    companion object {
        private val SEARCH = listOf("duckduckgo.com", "bing.com")
    }
}
