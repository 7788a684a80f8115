package com.welneria.guitarnoodle.engines

import com.welneria.guitarnoodle.audio.Notes
import kotlin.math.abs
import kotlin.math.log2

/** Gates a card on a *sustained* match of the target pitch within a tolerance.
 * Feed raw mic readings; the return/[achieved] flips true after [holdFrames] consecutive in-tune
 * frames. Restarts the streak on a miss, so the user genuinely holds the pitch. Pure Kotlin. */
class NoteHold(
    val targetMidi: Int,
    private val a4: Double = 440.0,
    private val tolCents: Double = 35.0,
    private val holdFrames: Int = 4,
) {
    private val targetHz = Notes.midiToHz(targetMidi, a4)
    private var run = 0
    var achieved = false
        private set
    /** Signed cents from the target on the most recent scored frame (null if none yet).
     * Positive = sharp, negative = flat. */
    var lastCents: Double? = null
        private set

    /** Feed a reading. Frames before [listenFromMs] are not scored; a silence (`hz <= 0`) resets
     * the streak. Returns current achievedness. */
    fun onReading(hz: Double, nowMs: Long, listenFromMs: Long): Boolean {
        // Once achieved, later readings are ignored and lastCents stays frozen.
        if (achieved) return true
        val scorable = nowMs >= listenFromMs && hz > 0.0
        if (scorable) {
            // One semitone sharp gives +100 cents, and an octave up gives +1200.
            val cents = 1200.0 * log2(hz / targetHz)
            lastCents = cents
            // With the defaults, 4 consecutive frames within ±35 cents are needed, and one off
            // frame starts over.
            run = if (abs(cents) <= tolCents) run + 1 else 0
            if (run >= holdFrames) achieved = true
        } else {
            run = 0
            lastCents = null
        }
        return achieved
    }
}
