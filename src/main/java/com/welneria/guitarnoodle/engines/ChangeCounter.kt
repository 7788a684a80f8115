package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.ChordId

/**
 * Counts the chord changes in a progression as you play it, from the live chord stream.
 *
 * Frame-driven and clock-free: pass each frame's matched chord and a monotonic ms
 * timestamp. A chord only counts once it's been the engine's answer for a few frames
 * running (hysteresis), so a single noisy misread never adds a change.
 */
class ChangeCounter(
    private val holdFrames: Int = 2,
    private val minGapMs: Long = 300L,
) {
    var changes: Int = 0
        private set
    var confirmed: ChordId? = null
        private set

    private var candidate: ChordId? = null
    private var candidateFrames = 0
    /**
     * Halved so that nowMs - lastChangeMs cannot overflow, and the first real change always clears
     * minGapMs.
     */
    private var lastChangeMs = Long.MIN_VALUE / 2

    fun onFrame(match: ChordId?, nowMs: Long): Boolean {
        if (match == null) {
            candidate = null
            candidateFrames = 0
            return false
        }
        if (match == candidate) candidateFrames++ else {
            candidate = match
            candidateFrames = 1
        }
        if (candidateFrames < holdFrames) return false
        // A chord that repeats the confirmed one is not a change.
        if (match == confirmed) return false
        val prior = confirmed
        confirmed = match
        // The first confirmed chord is not counted. A change inside minGapMs still updates
        // confirmed but is not counted and leaves lastChangeMs alone.
        if (prior != null && nowMs - lastChangeMs >= minGapMs) {
            changes++
            lastChangeMs = nowMs
            return true
        }
        return false
    }
}
