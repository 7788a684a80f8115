package com.welneria.guitarnoodle.theory

object ScaleBoard {
    /**
     * Every in-scale note on all six strings, fret [from] through [to].
     * Strings are numbered 1..6; the first tone with a given pitch class wins.
     */
    fun notes(root: String, type: ScaleType, from: Int = 0, to: Int = 17): List<BoardNote> {
        // An unknown root throws IllegalStateException rather than returning an empty board.
        val r = Roots.pc(root) ?: error("unknown root $root")
        val byPc = HashMap<Int, Pair<Tone, String>>()
        // floorMod keeps the key in 0..11, e.g. root A (9) plus 7 semitones gives 4. putIfAbsent
        // keeps the earlier tone when two tones share a pitch class.
        for (t in type.tones) byPc.putIfAbsent(Math.floorMod(t.semis + r, 12), t to Spelling.note(root, t))
        val out = mutableListOf<BoardNote>()
        for (string in 1..6) {
            for (fret in from..to) {
                // String 6 reads OPEN[0] and string 1 reads OPEN[5].
                val pc = Math.floorMod(Voicings.OPEN[6 - string] + fret, 12)
                byPc[pc]?.let { (tone, name) ->
                    out += BoardNote(string, fret, pc, tone, name, isRoot = pc == r)
                }
            }
        }
        return out
    }
}
