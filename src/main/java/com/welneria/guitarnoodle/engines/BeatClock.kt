package com.welneria.guitarnoodle.engines

import kotlin.math.roundToLong

/**
 * Quantises a stream of jittery beat callbacks onto a clean mathematical grid.
 *
 * The clock is anchored by the mean offset between the reported beats and the
 * ideal grid, then every target is computed as `anchor + n * beatMs`. That means
 * each beat is scored against the ideal grid, independent of whatever instant
 * the callback happened to land on.
 */
class BeatClock(bpm: Double) {

    /**
     * At 120 bpm this is 500 ms per beat.
     */
    val beatMs = 60_000.0 / bpm

    private var sumOffset = 0.0
    private var samples = 0
    /**
     * Long.MIN_VALUE marks "unset"; poll rejects negative beats, so a real beat index never equals
     * it.
     */
    private var lastBeat = NULL
    private var firstBeat = NULL

    /**
     * Records that beat index [beat] was seen at [nowMs].
     *
     * Negative indices and an index equal to the previous one are ignored; only a
     * beat index that has moved on from the previous one is sampled.
     */
    fun poll(nowMs: Long, beat: Long) {
        if (beat < 0 || beat == lastBeat) {
            return
        }
        val prev = lastBeat
        lastBeat = beat
        // The first locator is only recorded, never sampled.
        if (prev == NULL) {
            return
        }
        if (firstBeat == NULL) firstBeat = beat
        // Offset of this beat from the grid, counted from the first sampled beat. With beatMs 500,
        // firstBeat 4 and beat 6 seen at 10_020, this adds 9_020.
        sumOffset += nowMs - (beat - firstBeat) * beatMs
        samples++
    }

    /**
     * Two samples means three distinct beat indices have been polled.
     */
    val ready: Boolean get() = samples >= STABLE

    /** The grid position of beat [n], at the calibrated mean offset. */
    fun timeOfBeat(n: Double): Long? {
        if (!ready) return null
        // n counts beats from firstTrustedBeat, not from beat zero.
        return ((sumOffset / samples) + n * beatMs).roundToLong()
    }

    /** The anchor beat, or null before one has been sampled. */
    val firstTrustedBeat: Long? get() = firstBeat.takeIf { it != NULL }

    private companion object {
        const val NULL = Long.MIN_VALUE
        const val STABLE = 2
    }
}
