package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.ChordId

/**
 * Counts changes only when the HELD chord is the NEXT chord in the looped sequence.
 * Strict next-only: a wrong chord cannot advance past or skip ahead.
 */
class SequenceCounter(
    private val sequence: List<ChordId>,
    private val holdFrames: Int = 2,
    private val minGapMs: Long = 300,
) {
    init {
        // With one chord, the next chord would always equal the confirmed one, so nothing could
        // ever count.
        require(sequence.size >= 2) { "a progression needs at least two chords" }
    }

    val expected: ChordId get() = sequence[nextIndex]
    var changes = 0
        private set
    var nextIndex = 0
        private set
    var started = false
        private set
    var confirmed: ChordId? = null
        private set
    private var candidate: ChordId? = null
    private var candidateFrames = 0

    // Far in the past, without overflowing when subtracted from a timestamp.
    private var lastChangeMs = Long.MIN_VALUE / 2

    /** Feed this frame's matched chord (or null). Returns true on an accepted change. */
    fun onFrame(match: ChordId?, nowMs: Long): Boolean {
        // A null frame breaks the hold, so holdFrames must be consecutive.
        if (match == null) {
            candidate = null
            candidateFrames = 0
            return false
        }
        if (match == candidate) candidateFrames++ else {
            candidate = match
            candidateFrames = 1
        }
        // Holding the confirmed chord again never counts twice.
        if (candidateFrames < holdFrames || (match == confirmed && started)) return false
        if (!started) {
            // Must hold the FIRST chord to start; anything else is ignored.
            if (match == sequence[0]) {
                started = true
                confirmed = match
                // This is always 1, since sequence.size >= 2.
                nextIndex = 1 % sequence.size
            }
            return false
        }
        // After start: only the cyclically-next chord counts; everything else ignored.
        if (match != expected) return false
        // The step advances even when minGapMs rejects the count. For example, two changes 200 ms
        // apart both move nextIndex, but changes rises once.
        confirmed = match
        nextIndex = (nextIndex + 1) % sequence.size
        if (nowMs - lastChangeMs < minGapMs) return false
        changes++
        lastChangeMs = nowMs
        return true
    }
}
