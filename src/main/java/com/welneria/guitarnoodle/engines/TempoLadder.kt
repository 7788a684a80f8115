package com.welneria.guitarnoodle.engines

/**
 * Adaptive BPM ladder: clean pass → +step;
 * two misses in a row at this tempo → −step. Pure data-in/data-out.
 */
class TempoLadder(
    start: Int,
    private val step: Int = 5,
    private val min: Int = 40,
    private val max: Int = 200,
) {
    var bpm: Int = start.coerceIn(min, max)
        private set
    var bestClean: Int? = null
        private set
    var rounds: Int = 0
        private set
    private var unclean = 0

    /** Returns the BPM for the next round. */
    fun record(clean: Boolean): Int {
        rounds++
        if (clean) {
            unclean = 0
            // Records the tempo just passed, before stepping up.
            bestClean = maxOf(bestClean ?: 0, bpm)
            bpm = (bpm + step).coerceAtMost(max)
        } else {
            // The miss count resets on a clean pass and after a step down, so only consecutive
            // misses lower the tempo.
            unclean++
            if (unclean >= 2) {
                bpm = (bpm - step).coerceAtLeast(min)
                unclean = 0
            }
        }
        return bpm
    }
}
