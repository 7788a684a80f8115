package com.welneria.guitarnoodle.songs

import com.welneria.guitarnoodle.content.Content
import kotlinx.serialization.json.Json
import kotlin.math.abs

/**
 * Platform-free handling of the song library: parsing the index, joining each catalog entry to
 * its file, and validating the whole thing.
 */
object SongLibrary {

    private val json = Json { ignoreUnknownKeys = false }   // typos in index.json should fail, not vanish

    /**
     * Parse the bundled library from its index. A song that doesn't parse is reported with its
     * file name so a bad edit is easy to find.
     */
    fun parseBundled(indexJson: String, readFile: (String) -> String): List<LibrarySong> {
        val index = try { json.decodeFromString(SongIndex.serializer(), indexJson) }
        catch (e: Exception) {
            throw SongParseException("songs/index.json couldn't be read: ${e.message?.take(120)}")
        }
        // The first song that fails stops the whole load, so no partial library is returned.
        return index.songs.map { entry ->
            val parsed = try {
                AlphaTex.parse(readFile(entry.file), entry.id, entry.license, "bundled")
            } catch (e: SongParseException) {
                // Only parse failures get the file name prefixed; an exception thrown by readFile
                // passes through unchanged.
                throw SongParseException("${entry.file}: ${e.message}")
            }
            // The index's title and artist always replace whatever the tab file declares.
            LibrarySong(entry, parsed.song.copy(title = entry.title, artist = entry.artist), parsed.warnings)
        }
    }

    /**
     * Every problem found in the library, as plain English messages.
     */
    fun validate(songs: List<LibrarySong>, content: Content): List<String> {
        val issues = mutableListOf<String>()
        // Keyed on the parsed song id, so songs without a catalog entry are included, and each
        // repeated id is reported once.
        songs.groupBy { it.song.id }.filter { it.value.size > 1 }.keys.forEach {
            issues += "song id '$it' is used more than once"
        }
        for (s in songs) {
            val e = s.entry ?: continue      // songs without a catalog entry are skipped
            val where = "song '${e.id}'"
            if (content.node(e.why) == null) issues += "$where: 'why' points to missing theory node '${e.why}'"
            if (e.license.isBlank()) issues += "$where: has no license note"
            if (e.level !in 1..10) issues += "$where: level ${e.level} is outside 1..10"
            if (e.pillar !in listOf("Technique", "Repertoire", "Ear", "Knowledge")) issues += "$where: unknown pillar '${e.pillar}'"
            if (!s.song.hasNotes) issues += "$where: has no notes"
            for (note in s.song.events) {
                if (note.midi !in 36..90) {
                    // Bars are counted from zero internally and shown from one.
                    issues += "$where: bar ${note.bar + 1} has a note outside a guitar's range (midi ${note.midi})"
                }
            }
            for ((i, bar) in s.song.bars.withIndex()) {
                val q = bar.beats.sumOf { it.durQ }
                // Durations are fractional, so sums can miss by rounding; three triplet eighths of
                // 1/3 each may total 0.9999999 rather than 1.
                if (abs(q - s.song.barLengthQ) > 1e-6) {
                    issues += "$where: bar ${i + 1} adds up to $q beats, needs ${s.song.barLengthQ}"
                }
            }
            if (e.tempo != s.song.tempo) {
                issues += "$where: index says tempo ${e.tempo} but the file says ${s.song.tempo}"
            }
        }
        return issues
    }
}
