package com.welneria.guitarnoodle.songs

/**
 * Serialises a [Song] to AlphaTex text.
 *
 * Beats become notes and rests with standard durations; gaps between beats
 * and at the end of a bar are filled with rests, and a bar's chord symbol
 * rides on its first beat.
 */
object AlphaTexWriter {

    /** Standard note values in quarters (longest first) with AlphaTex numbers. */
    private val STANDARD: List<Pair<Double, Int>> = listOf(
        4.0 to 1, 2.0 to 2, 1.0 to 4, 0.5 to 8, 0.25 to 16
    )

    private const val EPS = 1e-6

    /**
     * Values land inside double-quoted AlphaTex strings, so double quotes become single quotes and
     * newlines become spaces to keep each header on one line.
     */
    private fun esc(s: String): String =
        s.replace("\"", "'").replace("\n", " ").trim()

    fun write(song: Song): String {
        val sb = StringBuilder()
        sb.append("\\title \"").append(esc(song.title)).append("\"\n")
        if (song.artist.isNotBlank()) {
            sb.append("\\artist \"").append(esc(song.artist)).append("\"\n")
        }
        sb.append("\\tempo ").append(song.tempo).append('\n')
        if (song.capo > 0) sb.append("\\capo ").append(song.capo).append('\n')
        // only emitted when the tuning differs from standard; lowest string first
        if (song.tuning != Song.STANDARD_TUNING) {
            sb.append("\\tuning ")
                .append(song.tuning.reversed().joinToString(" ") { NoteNames.name(it) })
                .append('\n')
        }
        if (song.timeNum != 4 || song.timeDen != 4) {
            sb.append("\\ts ").append(song.timeNum).append(' ').append(song.timeDen).append('\n')
        }
        sb.append(".\n")

        song.bars.forEachIndexed { i, bar ->
            bar.section?.let { section ->
                sb.append("\\section \"").append(esc(section)).append("\"\n")
            }
            sb.append(barText(bar)).append(" |")
            // four bars per line
            sb.append(if ((i + 1) % 4 == 0) "\n" else " ")
        }
        return sb.toString().trimEnd() + "\n"
    }

    /** One bar → AlphaTex content; chord symbol decorates the first beat. */
    private fun barText(bar: Bar): String {
        // Rhythm gaps count as rests; written values are capped at the gap to
        // the next beat (or the barline).
        val parts = mutableListOf<String>()
        var cursor = 0.0
        val sorted = bar.beats.sortedBy { it.startQ }
        sorted.forEachIndexed { i, beat ->
            if (beat.startQ < cursor - EPS) return@forEachIndexed // overlaps the previous beat
            addRests(parts, beat.startQ - cursor)
            val gap = (sorted.getOrNull(i + 1)?.startQ ?: bar.lengthQ) - beat.startQ
            // cap to the gap to the next beat (or the barline)
            val capped = minOf(beat.durQ, gap)
            // This picks the longest standard value not over the cap, with no dots or ties. A
            // 3-quarter beat before a beat at 3.0 is written as a half, and the missing quarter
            // becomes a rest on the next step.
            val (durQ, num) = STANDARD.firstOrNull { it.first <= capped + EPS } ?: (0.25 to 16)
            val note = when {
                beat.notes.isEmpty() -> "r.$num"
                beat.notes.size == 1 -> {
                    val n = beat.notes.first()
                    "${n.fret}.${n.string}.$num"
                }
                // chord voicing: all notes share one duration
                else -> {
                    val chord = beat.notes.joinToString(" ") { n -> "${n.fret}.${n.string}" }
                    "($chord).$num"
                }
            }
            parts += note
            // Advance by the written value, not durQ, so any shortfall is filled with rests.
            cursor = beat.startQ + durQ
        }
        // trailing silence inside the bar becomes rests
        addRests(parts, bar.lengthQ - cursor)
        // Only reached when lengthQ is about zero and no beat was written; it keeps the bar
        // non-empty.
        if (parts.isEmpty()) parts += "r.1"

        // The chord symbol joins the first part even when that part is a rest.
        bar.chord?.let { ch -> parts[0] = parts[0] + " {ch \"${esc(ch)}\"}" }
        return parts.joinToString(" ")
    }

    private fun addRests(parts: MutableList<String>, gapQ: Double) {
        var gap = gapQ
        while (gap > EPS) {
            // A leftover shorter than a sixteenth matches no value and is dropped.
            val (durQ, num) = STANDARD.firstOrNull { it.first <= gap + EPS } ?: return
            gap -= durQ
            parts += "r.$num"
        }
    }
}
