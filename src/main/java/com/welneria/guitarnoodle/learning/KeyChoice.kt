package com.welneria.guitarnoodle.learning

import com.welneria.guitarnoodle.songs.SongDoctor

/**
 * The key a song is being played in. It comes either from a stored choice or by detection from what the
 * chords spell ([auto]).
 */
data class KeyChoice(val tonicPc: Int, val minor: Boolean, val auto: Boolean) {
    /** "C minor", "G major" — how the key is announced. */
    val name: String
        get() = SongDoctor.noteName(tonicPc, SongDoctor.usesFlats(tonicPc, minor)) + if (minor) " minor" else " major"

    /** The same key moved by [semis] semitones. */
    fun shifted(semis: Int): KeyChoice =
        if (semis == 0) this else KeyChoice(Math.floorMod(tonicPc + semis, 12), minor, auto)

    companion object {
        /** The stored form of a key: its pitch class followed by a mode suffix. */
        fun encode(tonicPc: Int, minor: Boolean): String = tonicPc.toString() + if (minor) "" else ""

        /** The key for [chords]: the stored key when it parses, else detection from the chords. */
        fun decode(stored: String, chords: List<String>): KeyChoice? {
            val s = stored.trim()
            if (s.length >= 2 && (s.last() == 'M' || s.last() == 'm')) {
                val pc = s.dropLast(1).toIntOrNull()
                if (pc != null && pc in 0..11) return KeyChoice(pc, minor = s.last() == 'm', auto = false)
            }
            val d = ChordText.detectKey(chords) ?: return null
            return KeyChoice(d.tonicPc, d.minor, auto = true)
        }
    }
}
