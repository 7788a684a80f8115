/*
 * Runs one timed round by polling the engine every few milliseconds. Each poll feeds the beat
 * clock, detects onsets from the signal level, and reports frames and progress. The round stops
 * just past the last music beat, and the metronome is stopped on every exit. The outcome carries
 * either an error or the clock, the music start time and the onset times.
 */
package com.welneria.guitarnoodle.ui

import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.PitchReading
import com.welneria.guitarnoodle.engines.BeatClock
import com.welneria.guitarnoodle.engines.OnsetTracker
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.health.ErrorCodes
import kotlinx.coroutines.delay

/**
 * The one round lifecycle (metronome → beat clock → pitch fan-out → timeout).
 * Owns the clock; callers only consume the outcome.
 */
object RoundRunner {
  const val COUNT_IN = 4
  private const val POLL_MS = 8L
  // Give up if the beat clock never becomes ready within this time.
  private const val STALL_MS = 8_000L

  suspend fun run(
    bpm: Int,
    musicBeats: Int,
    noiseFloorDb: Double,
    onFrame: (Long, PitchReading) -> Unit = { _, _ -> },
    onProgress: (RoundProgress) -> Unit = {},
  ): RoundOutcome {
    // A non-null error from starting the metronome ends the round before anything is tracked.
    AudioEngine.startMetronome(bpm, COUNT_IN, true)?.let {
      return RoundOutcome(it, null, null, emptyList())
    }
    val clock = BeatClock(bpm.toDouble())
    val tracker = OnsetTracker()
    val onsets = mutableListOf<Long>()
    val started = AppClock.now()
    try {
      while (true) {
        val now = AppClock.now()
        clock.poll(now, AudioEngine.currentBeat())
        val reading = AudioEngine.read()
        if (tracker.feed(now, reading.levelDb, noiseFloorDb)) onsets += now
        onFrame(now, reading)
        SessionTracker.touch()
        if (clock.ready) {
          // Fractional stream beat. For example, firstTrustedBeat 1, timeOfBeat(0.0) = 1000,
          // beatMs 500 and now 2250 give 1 + 1250/500 = 3.5, which is reported as count-in beat 4.
          val streamBeat = clock.firstTrustedBeat!! + (now - clock.timeOfBeat(0.0)!!) / clock.beatMs
          if (streamBeat < COUNT_IN) {
            onProgress(RoundProgress(countingIn = true, beat = streamBeat.toInt() + 1))
          } else {
            // Music beats count from 0, so stream beat 5.2 reports music beat 1.
            onProgress(RoundProgress(countingIn = false, beat = (streamBeat - COUNT_IN).toInt()))
          }
          // Run a little past the last music beat before stopping.
          if (streamBeat >= COUNT_IN + musicBeats + 0.6) break
        } else if (now - started > STALL_MS) {
          // Stall exit returns no clock but keeps the onsets so far; the finally block still stops
          // the metronome.
          return RoundOutcome(ErrorCodes.METRONOME_STALLED, null, null, onsets)
        }
        delay(POLL_MS)
      }
    } finally {
      AudioEngine.stopMetronome()
    }
    return RoundOutcome(
      error = null,
      clock = clock,
      musicStartMs = clock.timeOfBeat((COUNT_IN - clock.firstTrustedBeat!!).toDouble()),
      onsetsMs = onsets,
    )
  }
}
