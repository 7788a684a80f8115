package com.welneria.guitarnoodle.songs

import com.welneria.guitarnoodle.audio.Notes

/** Scientific-pitch note names ↔ MIDI. */
object NoteNames {
    private val PC = mapOf(
        "C" to 0, "D" to 2, "E" to 4, "F" to 5,
        "G" to 7, "A" to 9, "B" to 11,
    )

    /** "C4" = 60 (middle C), "F#2" = 42, "Bb1" = 34; null if malformed. */
    fun toMidi(name: String): Int? {
        // The octave is one digit, optionally negative, so "C10" returns null.
        val m = Regex("^([A-Ga-g])([#b]?)(-?\\d)$").matchEntire(name.trim()) ?: return null
        var pc = PC.getValue(m.groupValues[1].uppercase())
        pc += when (m.groupValues[2]) { "#" -> 1; "b" -> -1; else -> 0 }
        val octave = m.groupValues[3].toInt()
        // Octave -1 starts at MIDI 0, so C4 = 0 + 5*12 = 60. Accidentals can cross an octave: Cb4
        // = 59.
        return pc + (octave + 1) * 12
    }

    /** MIDI note number → its display name. */
    fun name(midi: Int): String = Notes.name(midi)
}
