package com.welneria.guitarnoodle.learning

/** What the chord finder needs from a loaded web page: its links and its readable text. */
interface PageReader {
    /** Loads [url]; false when the page could not be loaded. */
    suspend fun open(url: String): Boolean

    /** Every link on the current page, or null when there is no page to ask. */
    suspend fun links(): List<PageLink>?

    /** The page's readable text, or null when there is no page to ask. */
    suspend fun text(): String?

    /** Releases the page. */
    fun close()
}
