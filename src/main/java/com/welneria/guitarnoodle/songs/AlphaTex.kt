package com.welneria.guitarnoodle.songs

/**
 * Reads AlphaTex: a header of metadata, then bars of notes, rests and chords.
 * Header tags and effects it can't use are skipped and reported as warnings.
 */
object AlphaTex {

    fun parse(
        text: String,
        id: String,
        license: String = "",
        source: String = "imported",
    ): ParsedSong {
        val warnings = mutableListOf<ParseWarning>()
        val tokens = tokenize(text)
        var i = 0

        // -- Header: metadata up to the "." that opens the tracks -----------
        var tuning = Song.STANDARD_TUNING
        var timeNum = 4
        var timeDen = 4
        var title = "Untitled"
        var artist = ""
        var capo = 0
        var bpm = 100

        loop@ while (i < tokens.size) {
            if (tokens[i] == ".") { i++; break@loop }
            if (!tokens[i].startsWith("\\")) break // body without a metadata dot is allowed
            when (val key = tokens[i].drop(1).lowercase()) {
                "title" -> { title = unquote(tokens.getOrNull(i + 1)); i += 2 }
                "subtitle", "music", "words", "album", "copyright",
                "tab", "instrument" -> { i += 2 } // header noise we don't keep
                "artist" -> { artist = unquote(tokens.getOrNull(i + 1)); i += 2 }
                "tempo" -> {
                    bpm = tokens.getOrNull(i + 1)?.toIntOrNull()?.coerceIn(20, 300) ?: run {
                        warnings += ParseWarning("tempo", "not a number, using 100"); 100
                    }
                    i += 2
                }
                "capo" -> { capo = tokens.getOrNull(i + 1)?.toIntOrNull()?.coerceIn(0, 12) ?: 0; i += 2 }
                "" -> {
                    timeNum = tokens.getOrNull(i + 1)?.toIntOrNull()
                        ?: throw SongParseException("\\ts needs two numbers, like \\ts 3 4")
                    timeDen = tokens.getOrNull(i + 2)?.toIntOrNull()
                        ?: throw SongParseException("\\ts needs two numbers, like \\ts 3 4")
                    if (timeNum !in 1..16 || timeDen !in listOf(2, 4, 8, 16)) {
                        throw SongParseException("time signature $timeNum/$timeDen isn't supported")
                    }
                    i += 3
                }
                "tuning" -> {
                    // Six note names, thinnest string first; stored thickest first.
                    val names = mutableListOf<String>()
                    var j = i + 1
                    while (j < tokens.size && NoteNames.toMidi(tokens[j]) != null) names += tokens[j++]
                    if (names.size != 6) {
                        throw SongParseException(
                            "\\tuning needs six notes from the thinnest string to the thickest, " +
                                "like \\tuning E4 B3 G3 D3 A2 E2"
                        )
                    }
                    tuning = names.reversed().map { NoteNames.toMidi(it)!! }
                    i = j
                }
                "section" -> {
                    // a section ends the header; the body reads it
                    break@loop
                }
                else -> { warnings += ParseWarning("header", "ignored \\$key"); i++ }
            }
        }

        // -- Body: bars, notes, rests, chords, durations --------------------
        val barLen = timeNum * 4.0 / timeDen
        val bars = mutableListOf<Bar>()
        var beats = mutableListOf<Beat>()
        var beatQ = 0.0
        var chord: String? = null
        var sectionHere: String? = null
        var pendingSection: String? = null
        var curDur = 4 // note length used when a note or rest gives none

        fun barEnd() {
            if (beats.isNotEmpty()) {
                if (beatQ < barLen - EPS || beatQ > barLen + EPS) {
                    warnings += ParseWarning(
                        "bar ${bars.size + 1}",
                        "has %.2f beats but $timeNum/$timeDen needs %.2f".format(beatQ, barLen),
                    )
                }
                // The kept span covers what was notated, never less than the
                // time signature.
                bars += Bar(beats.toList(), chord, sectionHere, maxOf(barLen, beatQ))
                beats = mutableListOf()
                beatQ = 0.0
                chord = null
                sectionHere = null
            }
        }

        fun beatLen(value: Int, dotted: Boolean): Double {
            if (value !in listOf(1, 2, 4, 8, 16, 32)) {
                throw SongParseException("note length $value isn't supported (use 1, 2, 4, 8, 16 or 32)")
            }
            val q = 4.0 / value
            return if (dotted) q * 1.5 else q
        }

        fun addBeat(notes: List<TabNote>, dur: Int, effect: String?) {
            var dotted = false
            effect?.let { e ->
                Regex("").find(e)?.let { m ->
                    if (chord == null) chord = m.groupValues[1]
                }
                if (Regex("").containsMatchIn(e)) dotted = true
                e.replace(Regex(""), "").replace(Regex(""), "").trim().takeIf { it.isNotEmpty() }?.let {
                    warnings += ParseWarning("bar ${bars.size + 1}", "skipped effect {$it}")
                }
            }
            // A pending section goes to the bar this beat opens.
            if (beats.isEmpty()) { sectionHere = pendingSection; pendingSection = null }
            val len = beatLen(dur, dotted)
            beats += Beat(beatQ, len, notes)
            beatQ += len
            if (beatQ >= barLen - EPS && beatQ > 0.0) barEnd()
        }

        /** Reads an {effect} after a note or rest: its text and the index after it. */
        fun effectAt(start: Int): Pair<String?, Int> {
            if (start >= tokens.size || !tokens[start].startsWith("{")) return null to start
            var j = start
            val sb = StringBuilder()
            while (j < tokens.size) {
                sb.append(tokens[j]).append(' ')
                if (tokens[j].endsWith("}")) break
                j++
            }
            if (j >= tokens.size) throw SongParseException("an effect starting with \"{\" has no closing \"}\"")
            val inner = sb.toString().trim().removePrefix("{").removeSuffix("}").trim()
            return inner to j + 1
        }

        loop@ while (i < tokens.size) {
            val t = tokens[i]
            when {
                t == "|" -> { barEnd(); i++ }
                t == "." -> i++ // slack next to bars is allowed
                t.equals("\\section", ignoreCase = true) -> {
                    pendingSection = unquote(tokens.getOrNull(i + 1)); i += 2
                }
                t.startsWith("\\") -> { // unknown inside the body
                    warnings += ParseWarning("bar ${bars.size + 1}", "ignored $t"); i++
                }
                t.startsWith(":") -> { // bare duration: sticky from here on
                    curDur = t.drop(1).toIntOrNull()
                        ?: throw SongParseException("\"$t\" isn't a note length: use :4 for quarters, :8 for eighths")
                    beatLen(curDur, false)
                    i++
                }
                t.startsWith("(") -> { // chord: (3.2 2.3 1.1).8
                    val group = mutableListOf<String>()
                    var j = i
                    var inside = t.drop(1)
                    var tail = ""
                    var closed = false
                    while (j < tokens.size && !closed) {
                        val part = if (j == i) inside else tokens[j]
                        val end = part.indexOf(')')
                        if (end >= 0) { tail = part.substring(end + 1); inside = part.substring(0, end); closed = true }
                        else inside = part
                        inside.takeIf { it.isNotBlank() }?.let { group += it }
                        j++
                    }
                    if (!closed) throw SongParseException("a chord starting with \"(\" has no closing \")\"")
                    val notes = group.map { noteOf(it, warnings, bars.size + 1) }
                    val dur = if (tail.startsWith(".")) {
                        tail.drop(1).toIntOrNull()
                            ?: throw SongParseException("\"$tail\" after a chord isn't a note length")
                    } else curDur
                    val (effect, next) = effectAt(j)
                    addBeat(notes, dur, effect)
                    i = next
                }
                t.startsWith("") && (t == "" || t.startsWith("")) -> {
                    val dur = if (t.startsWith("")) {
                        t.drop(2).toIntOrNull()
                            ?: throw SongParseException("\"$t\" isn't a rest length")
                    } else curDur
                    i++
                    val (effect, next) = effectAt(i)
                    addBeat(emptyList(), dur, effect)
                    i = next
                }
                t[0].isDigit() -> { // single note: 3.2.4 or 3.2
                    val parts = t.split(*charArrayOf())
                    if (parts.size !in 2..3) {
                        throw SongParseException(
                            "\"$t\" isn't a note: write fret.string, like 3.2 (fret 3 on string 2)"
                        )
                    }
                    val dur = parts.getOrNull(2)?.toIntOrNull() ?: curDur
                    val note = noteOf("${parts[0]}.${parts[1]}", warnings, bars.size + 1)
                    val (effect, next) = effectAt(i + 1)
                    addBeat(listOf(note), dur, effect)
                    i = next
                }
                else -> throw SongParseException("didn't understand \"$t\"")
            }
        }
        barEnd()
        if (bars.isEmpty()) throw SongParseException("the song has no notes")

        val song = Song(id, title, artist, bpm, tuning, capo, timeNum, timeDen, bars, license, source)
        return ParsedSong(song, warnings)
    }

    private fun noteOf(token: String, warnings: MutableList<ParseWarning>, bar: Int): TabNote {
        val parts = token.split(*charArrayOf())
        val f = parts.getOrNull(0)?.toIntOrNull()
        val s = parts.getOrNull(1)?.toIntOrNull()
        if (f == null || s == null) {
            throw SongParseException("\"$token\" isn't a note: write fret.string, like 3.2")
        }
        if (s !in 1..6) {
            throw SongParseException("bar $bar: string $s doesn't exist (use 1 to 6, 1 is the thinnest)")
        }
        if (f !in 0..TabNote.MAX_FRET) {
            throw SongParseException("bar $bar: fret $f is out of range (0 to 30)")
        }
        return TabNote(s, f)
    }

    internal fun tokenize(text: String): List<String> {
        val out = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        fun flush() { if (cur.isNotEmpty()) { out += cur.toString(); cur.clear() } }
        for (c in text.replace("\r", "")) {
            when {
                inQuotes -> { cur.append(c); if (c == '"') inQuotes = false }
                c == '"' -> { cur.append(c); inQuotes = true }
                c == '|' -> { flush(); out += "|" }
                c == '{' -> { flush(); cur.append(c) } // glued to what follows
                c.isWhitespace() -> flush()
                else -> cur.append(c)
            }
        }
        if (inQuotes) throw SongParseException("a quoted name is missing its closing quote")
        flush()
        return out
    }

    private fun unquote(token: String?): String = token.orEmpty().trim().removeSurrounding("\"")

    private const val EPS = 1e-6
}
