package com.welneria.guitarnoodle.engines

/**
 * A sounding pitch in treble clef, written an octave above where it sounds, as guitar
 * music is notated. Deliberately key-unaware: accidentals always render as sharps.
 */
object StaffNotation {
    private val NAMES = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")
    private val LETTER_INDEX = mapOf('C' to 0, 'D' to 1, 'E' to 2, 'F' to 3, 'G' to 4, 'A' to 5, 'B' to 6)

    // Diatonic steps from C0 (= 0) to the bottom line E4; B4 therefore sits on the middle line.
    private const val BOTTOM_LINE = 30

    fun write(soundingMidi: Int): StaffPos {
        // Accidentals are always spelled as sharps.
        val name = NAMES[Math.floorMod(soundingMidi + 12, 12)]
        // Adding 12 writes the note an octave up. For example, MIDI 60 gives octave 5, and MIDI 40
        // gives 3.
        val octave = Math.floorDiv(soundingMidi + 12, 12) - 1
        val letter = name[0]
        // The last value counts diatonic steps above the bottom line. For example, MIDI 40 gives 3
        // * 7 + 2 - 30 = -7, an octave below E4.
        return StaffPos(letter, name.length > 1, octave, octave * 7 + LETTER_INDEX.getValue(letter) - BOTTOM_LINE)
    }
}
