package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.Notes
import kotlin.math.abs
import kotlin.math.log2

/** Grades a continuous pitch stream against an exercise's expected notes within windows. A note
 * counts hit when a run of >= [holdFrames] consecutive in-window frames is within ±[tolCents] of its
 * pitch; the hit time is the start of that run. A sounding frame while some note's window is open
 * that matches no nearby note extends a wrong run, and each run reaching [holdFrames] counts as one
 * wrong run. Pure Kotlin. */
class PitchStreamGrader(
    private val expected: List<ExpectedNote>,
    a4: Double,
    private val latencyMs: Double,
    private val windowMs: Long,
    private val tolCents: Double = 40.0,
    private val holdFrames: Int = 3,
) {
    private val targets = expected.map { Notes.midiToHz(it.midi, a4) }
    private val hitAt = LongArray(expected.size) { Long.MIN_VALUE }   // t of run start = hit time
    private val runStart = LongArray(expected.size) { Long.MIN_VALUE }
    private val run = IntArray(expected.size)
    private var wrongRun = 0
    private var wrongRuns = 0

    val hitCount: Int get() = hitAt.count { it != Long.MIN_VALUE }
    fun hitFlags(): List<Boolean> = hitAt.map { it != Long.MIN_VALUE }

    fun feed(hz: Double, nowMs: Long) {
        // Grading uses latency-corrected time. A run start stores raw nowMs, and result()
        // subtracts the latency later.
        val t = nowMs - latencyMs
        val anyInWindow = expected.indices.any {
            val r = t - expected[it].timeMs
            r >= -windowMs && r <= windowMs
        }
        val nearAny = hz > 0 && expected.indices.any { i ->
            val targetHz = targets[i]
            val tt = t - expected[i].timeMs
            // Up to 5 windows after a note, a matching pitch still counts as near, so its ringing
            // sustain is not scored as wrong.
            tt >= -windowMs && tt <= 5 * windowMs && abs(1200.0 * log2(hz / targetHz)) <= tolCents
        }
        expected.indices.forEach { i ->
            val rel = t - expected[i].timeMs
            val inWindow = rel >= -windowMs && rel <= windowMs
            val match = hz > 0 && abs(1200.0 * log2(hz / targets[i])) <= tolCents
            // A hit note is frozen, and later frames never move its hit time.
            if (hitAt[i] != Long.MIN_VALUE) return@forEach
            // Leaving the window drops a partial run, so a hit needs all holdFrames inside one
            // window.
            if (!inWindow) { run[i] = 0; runStart[i] = Long.MIN_VALUE; return@forEach }
            if (match) {
                if (run[i] == 0) runStart[i] = nowMs
                run[i]++
                if (run[i] >= holdFrames) hitAt[i] = runStart[i]
            } else {
                run[i] = 0
                runStart[i] = Long.MIN_VALUE
            }
        }
        if (anyInWindow && hz > 0 && !nearAny) {
            // The count goes up only when wrongRun equals holdFrames, so a long wrong run counts
            // once.
            wrongRun++
            if (wrongRun == holdFrames) wrongRuns++
        } else wrongRun = 0
    }

    fun result(): TimingResult {
        val timed = expected.indices.filter { hitAt[it] != Long.MIN_VALUE }
            .map { (hitAt[it] - latencyMs - expected[it].timeMs).toInt() }
        return TimingResult(expected.size, timed.size, timed, wrongRuns)
    }

    fun pendingIndex(nowMs: Long): Int? = expected.indices.firstOrNull {
        // Returns the first note not yet hit whose window has not closed, or null when none
        // remain.
        hitAt[it] == Long.MIN_VALUE && nowMs - latencyMs <= expected[it].timeMs + windowMs
    }
}
