package com.welneria.guitarnoodle.learning

import kotlinx.coroutines.delay

/**
 * The "find chords" choreography over a [PageReader]: a ranked web search,
 * then read candidates in order (most promising first) until one yields a
 * real sheet, with "another try" for the next-best. Platform-free — the
 * browser is a seam, the waiting a suspendable pause.
 */
class ChordFinder(
    private val reader: PageReader,
    private val pause: suspend (Long) -> Unit = { delay(it) },
) {
    var sources: List<ChordSource> = emptyList()
        private set
    private val tried = linkedSetOf<String>()
    private val maxPages = 4

    /** Search, then try candidates in order until one yields a real sheet. */
    suspend fun find(title: String, artist: String, onState: (FindState) -> Unit): FindState {
        // Reset so a new search does not skip URLs tried for the previous song.
        tried.clear()
        sources = emptyList()
        onState(FindState.Searching("$title $artist".trim()))
        var reached = false
        for (sUrl in ChordFinding.searchUrls(title, artist)) {
            if (!reader.open(sUrl)) continue
            reached = true
            // No links yet: wait briefly and look once more.
            var links = reader.links().orEmpty()
            if (links.isEmpty()) {
                pause(800)
                links = reader.links().orEmpty()
            }
            val ranked = ChordFinding.rank(links, title, artist)
            // The first search URL with ranked results wins; the rest are not opened.
            if (ranked.isNotEmpty()) { sources = ranked; break }
        }
        // Offline only when no search URL opened at all.
        if (!reached) return FindState.Failed(FinderErrors.OFFLINE).also { onState(it) }
        if (sources.isEmpty()) return FindState.Failed(FinderErrors.NO_PAGES).also { onState(it) }
        return next(onState)
    }

    /** Read untried candidates in order (at most [maxPages] per call), skipping ones that don't yield a sheet. */
    suspend fun next(onState: (FindState) -> Unit): FindState {
        var read = 0
        while (true) {
            // Failed reads count too, so one call stops after four pages even with candidates
            // left; a later call resumes, because tried persists.
            val src = if (read < maxPages) sources.firstOrNull { it.url !in tried } else null
            if (src == null) {
                // An empty tried set means no candidate was ever read, so nothing was unreadable.
                val err = if (tried.isEmpty()) FinderErrors.NO_PAGES else FinderErrors.UNREADABLE
                return FindState.Failed(err, sources).also { onState(it) }
            }
            tried += src.url
            read++
            onState(FindState.Reading(src, tried.size, sources.size))
            val got = read(src) ?: continue    // nothing here → next try
            val prop = got.copy(source = src)
            val others = sources.filter { it.url != src.url }
            return FindState.Found(prop, others).also { onState(it) }
        }
    }

    /** Read one specific source directly (a "pick one yourself" click). */
    suspend fun readSource(src: ChordSource, onState: (FindState) -> Unit): FindState {
        // Marked as tried so a later next() skips it.
        tried += src.url
        onState(FindState.Reading(src, tried.size, sources.size))
        val got = read(src)
            ?: return FindState.Failed(FinderErrors.UNREADABLE, sources).also { onState(it) }
        val prop = got.copy(source = src)
        val others = sources.filter { it.url != src.url }
        return FindState.Found(prop, others).also { onState(it) }
    }

    fun close() = reader.close()

    /** Navigate to one page and extract a sheet — polling briefly, a chord
     *  block wins immediately, anything else only from the third poll on. */
    private suspend fun read(src: ChordSource): ChordProposal? {
        if (!reader.open(src.url)) return null
        repeat(6) {
            val here = ChordFinding.extract(reader.text().orEmpty())
            // A block of eight or more chord lines is taken on the first poll; a smaller sheet
            // only from the third poll on (it is 0-based), giving the page time to finish loading.
            if (here != null && (here.chordLines >= 8 || it >= 2)) return here
            pause(700)
        }
        return ChordFinding.extract(reader.text().orEmpty())
    }
}
