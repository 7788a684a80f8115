package com.welneria.guitarnoodle.songs

import kotlin.math.abs
import kotlin.math.log2
import kotlin.math.roundToInt

/**
 * Follows a player through the tab one [Step] at a time. Every step waits for
 * the matching pitch, at whatever speed the player reads.
 *
 * Cursor logic walks distinct event times in order ([Step]s). Feed it live pitch
 * readings via [onReading]; a step completes once one of its pitch classes has
 * been seen inside the cent tolerance for [holdFrames] consecutive frames.
 */
class FollowSession(
    song: Song,
    fromBar: Int = 0,
    toBar: Int = song.bars.lastIndex,
    private val a4: Double = 440.0,
    private val tolCents: Double = 35.0,
    private val holdFrames: Int = 4,
    /**
     * A pitch class that already completed a step can't instantly complete the
     * next step that needs it — the player must let go (silence) or wait at
     * least this long, so one long strum can't sweep through several steps.
     */
    private val rearmMs: Long = 600,
) {
    data class Step(val startQ: Double, val midis: List<Int>, val bar: Int)

    /** Distinct attack moments in [fromBar..toBar] (defaults: whole song). */
    val steps: List<Step> = song.events
        .filter { it.bar in fromBar..toBar }
        .groupBy { it.startQ }
        .map { (q, evs) -> Step(q, evs.map { it.midi }.distinct(), evs.first().bar) }
        .sortedBy { it.startQ }

    var index = 0
        private set
    var cleanSteps = 0
        private set   // steps cleared with no wrong strum
    var wrongNotes = 0
        private set
    private var run = 0
    private var stepHadMiss = false
    private var wrongRun = 0
    private var armed = true
    private var lastDonePc = -1
    private var lastDoneAtMs = 0L

    private fun pcOf(hz: Double): Pair<Int, Double> {
        // At a4 = 440, 440 Hz gives m = 69.0. 445 Hz gives m ≈ 69.196, so the result is 69 with
        // about +19.6 cents.
        val m = 69 + 12 * log2(hz / a4)
        val near = m.roundToInt()
        return near to (m - near) * 100.0
    }

    /**
     * Feed one frame. Returns true if the chart just advanced. A step completes
     * once any of its pitch classes has been held in tune for [holdFrames] frames.
     */
    fun onReading(hz: Double, nowMs: Long): Boolean {
        val step = current ?: return false
        if (hz <= 0.0) {
            run = 0
            wrongRun = 0
            armed = true
            return false
        }
        val (midi, cents) = pcOf(hz)
        // Kotlin's % keeps the sign of the dividend, so this folds negative values into 0..11. For
        // example, -1 becomes 11.
        val pc = ((midi % 12) + 12) % 12
        // A different pitch class rearms at once. The same pitch class that completed the last
        // step rearms only after rearmMs, so one sustained strum cannot clear repeated steps.
        // Silence also rearms.
        if (!armed && (pc != lastDonePc || nowMs - lastDoneAtMs >= rearmMs)) armed = true
        if (!armed) return false
        val inTune = abs(cents) <= tolCents
        val valid = inTune && step.midis.any { ((it % 12) + 12) % 12 == pc }
        if (valid) {
            run++
            wrongRun = 0
            if (run >= holdFrames) {
                if (!stepHadMiss) cleanSteps++
                index++
                run = 0
                stepHadMiss = false
                armed = false
                lastDonePc = pc
                lastDoneAtMs = nowMs
                return true
            }
        } else {
            run = 0
            // Only count genuine wrong targets (in tune but not in this chord). The pitch class that
            // completed the last step may still be ringing, so it is not one.
            if (inTune && pc != lastDonePc) {
                wrongRun++
                if (wrongRun == holdFrames) {
                    wrongNotes++
                    stepHadMiss = true
                }
            } else {
                // Out-of-tune frames, such as slides or bends, and the last step's note break the
                // wrong-note run instead of adding to it.
                wrongRun = 0
            }
        }
        return false
    }

    val current: Step? get() = steps.getOrNull(index)
    /**
     * Once every step is done, the cursor sits at the end of the song.
     */
    fun cursorQ(song: Song): Double = current?.startQ ?: song.totalQ
    val finished: Boolean get() = index >= steps.size
    val cleanPercent: Int
        get() = if (steps.isEmpty()) 0 else (cleanSteps * 100.0 / steps.size).toInt()

    fun restart() {
        index = 0
        cleanSteps = 0
        wrongNotes = 0
        run = 0
        wrongRun = 0
        stepHadMiss = false
        armed = true
        lastDonePc = -1
    }
}
