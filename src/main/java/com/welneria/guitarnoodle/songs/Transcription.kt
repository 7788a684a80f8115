package com.welneria.guitarnoodle.songs

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Turns detected notes into a [Song]: group onsets into chords, snap to a sixteenth grid
 * under an estimated tempo, bar them in 4/4. Anything the detector half-noticed — too
 * quiet, too short, outside a guitar's range — is culled rather than guessed at.
 */
object Transcription {

    private const val LOW = 40   // E2, the low E string's open note
    private const val HIGH = 88  // E6
    private const val GRID = 0.25 // sixteenth notes, in beats

    /**
     * Estimate tempo from note onsets: take the inter-onset intervals, read the median
     * one as a subdivision, and fold it between the plausible range. This is a
     * heuristic and it may be off by double/half.
     */
    fun estimateTempo(starts: List<Double>): Int? {
        val s = starts.sorted().distinct()
        if (s.size < 4) return null
        // Gaps under 0.12 s or over 2 s are ignored. For example, a median of 0.25 s gives 240
        // bpm, which folds to 120.
        val iois = s.zipWithNext { a, b -> b - a }.filter { it in 0.12..2.0 }.sorted()
        if (iois.isEmpty()) return null
        // With an even count this takes the upper of the two middle values.
        val subdivision = iois[iois.size / 2] // median
        var bpm = 60.0 / subdivision
        while (bpm < 70) bpm *= 2
        while (bpm > 140) bpm /= 2
        return bpm.roundToInt().coerceIn(40, 220)
    }

    /**
     * Build a song from detected notes. Returns null when nothing playable survives.
     */
    fun build(
        notes: List<HeardNote>,
        id: String,
        title: String,
        bpm: Int? = null,
    ): TranscribedSong? {
        val usable = notes.filter {
            it.midi in LOW..HIGH && it.velocity >= 20 && (it.end - it.start) >= 0.04 &&
                it.start.isFinite() && it.end.isFinite() && it.start >= 0.0
        }
        // Also counts notes trimmed from unfingerable chords. Duplicate pitches merged within one
        // cell are not counted.
        var dropped = notes.size - usable.size
        if (usable.isEmpty()) return null

        // An explicit bpm wins; otherwise the estimate is used, then 90 if the estimate fails.
        val tempo = bpm ?: estimateTempo(usable.map { it.start }) ?: 90
        val beat = tempo / 60.0

        // Seconds to beats, rounded to the nearest sixteenth. At 120 bpm (beat = 2.0), an onset at
        // 0.3 s is 0.6 beats, or 2.4 cells, so it snaps to 0.5.
        fun toBeat(x: Double) = (x * beat / GRID).roundToInt() * GRID

        // Group onsets landing in the same grid cell: a strum, not two notes.
        val events = usable.groupBy { toBeat(it.start) }.toSortedMap().map { (start, group) ->
            val midis = group.map { it.midi }.distinct().sorted().take(6)
            // Fit the largest set of notes we can actually finger; unfingerable extremes
            // in the same chord are dropped, highest first.
            var fit = midis
            // Drops the highest pitch until the chord can be fingered. A lone note is never
            // tested, so every event keeps at least one note.
            while (fit.size > 1 && runCatching { FretAssigner.assign(listOf(fit)) }.isSuccess.not()) {
                fit = fit.dropLast(1)
                dropped++
            }
            val len = max(GRID, group.maxOf { toBeat(it.end) } - start)
            Triple(start, fit, len)
        }

        // voicings[idx] below relies on one voicing per event, in event order.
        val voicings = FretAssigner.assign(events.map { it.second })

        // Events are sorted, so the last one ends the song. Starting at 9.5 beats and lasting 1
        // gives ceil(10.5 / 4) = 3 bars.
        val barCount = ceil((events.last().first + events.last().third) / 4.0).toInt().coerceAtLeast(1)
        val bars = (0 until barCount).map { b ->
            val barStart = b * 4.0
            val inBar = events.indices.filter {
                // An onset that lands on a barline, within float error, belongs to the later bar.
                events[it].first >= barStart - 1e-9 && events[it].first < barStart + 4.0 - 1e-9
            }
            val beats = inBar.mapIndexed { i, idx ->
                val offset = events[idx].first - barStart
                val next = inBar.getOrNull(i + 1)
                val slotEnd = if (next != null) events[next].first - barStart else 4.0
                // Clipped to the next onset or the bar end, so notes never tie across a barline,
                // but kept at least one sixteenth long.
                val len = min(events[idx].third, slotEnd - offset).coerceAtLeast(GRID)
                Beat(offset, len, voicings[idx])
            }
            Bar(beats.filter { it.notes.isNotEmpty() })
        }

        return TranscribedSong(
            song = Song(id, title, tempo = tempo, bars = bars, source = "transcribed"),
            dropped = dropped,
            estimatedTempo = bpm == null,
        )
    }

    /** Mean distance, in beats, of the onsets from the sixteenth grid. */
    fun gridError(notes: List<HeardNote>, tempo: Int): Double {
        // An empty list gives NaN.
        return notes.map {
            val x = it.start * tempo / 60.0
            abs(x - (x / GRID).roundToInt() * GRID)
        }.average()
    }
}
