package com.welneria.guitarnoodle.engines

import kotlin.collections.ArrayDeque

/** Pure pluck/strum onset detector: feed (timeMs, amplitudeDb) frames. A frame is an "attack" when
 * the loudness rises sharply over the trailing window (so a sustained tone stays at 0 rise). Enforces
 * a floor above the measured noise and a refractory gap so one pluck = one onset. Pure Kotlin. */
class OnsetTracker(
    private val riseDb: Double = 5.0,
    private val windowMs: Long = 100L,
    private val minGapMs: Long = 120L,
    private val aboveFloorDb: Double = 12.0,
) {
    private val history = ArrayDeque<Pair<Long, Double>>()
    /**
     * Half of MIN_VALUE lets nowMs - lastOnsetMs pass the gap check without overflowing before the
     * first onset.
     */
    private var lastOnsetMs = Long.MIN_VALUE / 2

    /** Feed a frame; returns true iff this frame is a new onset (an amplitude attack). */
    fun feed(nowMs: Long, levelDb: Double, noiseFloorDb: Double): Boolean {
        // Frames older than windowMs are dropped, so the rise is measured against recent frames
        // only.
        while (history.isNotEmpty() && nowMs - history.first().first > windowMs) history.removeFirst()
        // The minimum is taken before adding this frame. A -20 dB frame after a trailing -30 dB is
        // a 10 dB rise.
        val trailingMin = history.minOfOrNull { it.second }
        history.addLast(nowMs to levelDb)
        if (trailingMin == null) return false                 // need one prior frame to have a rise
        val onset = (levelDb - trailingMin) >= riseDb &&
            levelDb >= noiseFloorDb + aboveFloorDb &&
            nowMs - lastOnsetMs >= minGapMs
        if (onset) lastOnsetMs = nowMs
        return onset
    }

    fun reset() { history.clear(); lastOnsetMs = Long.MIN_VALUE / 2 }
}
