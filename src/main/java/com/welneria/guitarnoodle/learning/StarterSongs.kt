package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.data.LearningSongDao
import com.welneria.guitarnoodle.data.LearningSongEntity

/**
 * A small bundled list of well-known songs, used to seed the learning library. The notes on each
 * song are from memory and ask to be checked by ear.
 */
object StarterSongs {

    private data class S(
        val title: String,
        val artist: String,
        val key: String,
        val chords: String,
        val notes: String,
    )

    private val SONGS = listOf(
        S(
            title = "Hotel California",
            artist = "Eagles",
            key = "",
            chords = "",
            notes = "Verse order: Bm F# A E G D Em F#. The famous record is capo 7 and plays Am E G D F C Dm E, and the shapes in this list are the same song sounded in B minor without a capo. Chords from memory: check by ear.",
        ),
        S(
            title = "Beat It",
            artist = "Michael Jackson",
            key = "",
            chords = "",
            notes = "The verse rides on Em, D and C, with G near the chorus. The signature riff is on the low strings around Em. Simplified, from memory: check by ear.",
        ),
        S(
            title = "He's a Pirate (Pirates of the Caribbean)",
            artist = "Klaus Badelt / Hans Zimmer",
            key = "",
            chords = "",
            notes = "Main theme in D minor: Dm and Am carry most of it, with C, Bb and F for the lift. Simplified, from memory: check by ear.",
        ),
        S(
            title = "Asturias (Leyenda)",
            artist = "",
            key = "",
            chords = "",
            notes = "Leyenda and Asturias are the same piece. The famous falling Andalusian cadence is Am G F E. The melody is played on the high strings over a repeated open E. Simplified, from memory: check by ear.",
        ),
    )

    /**
     * Inserts only the songs not already present (case-insensitive title+artist match against
     * [existing]). Each added song is stamped one millisecond earlier than the one before it.
     * Returns the number added.
     */
    suspend fun seed(dao: LearningSongDao, existing: List<LearningSongEntity>, nowMs: Long): Int {
        var added = 0
        for (song in SONGS) {
            val present = existing.any {
                it.title.equals(song.title, ignoreCase = true) &&
                    it.artist.equals(song.artist, ignoreCase = true)
            }
            if (present) continue
            dao.insert(
                LearningSongEntity(
                    title = song.title,
                    artist = song.artist,
                    keyText = song.key,
                    chords = ChordText.parse(song.chords).chords.joinToString(" "),
                    notes = song.notes,
                    addedMs = nowMs - added,
                    updatedMs = nowMs - added,
                    chordSource = "starter list (from memory)",
                ),
            )
            added++
        }
        return added
    }
}
