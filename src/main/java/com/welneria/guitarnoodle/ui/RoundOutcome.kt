package com.welneria.guitarnoodle.ui

import com.welneria.guitarnoodle.engines.BeatClock
import com.welneria.guitarnoodle.health.AppError

/** Everything one round run produced. */
class RoundOutcome(
  val error: AppError?,
  val clock: BeatClock?,
  val musicStartMs: Long?,
  val onsetsMs: List<Long>,
)
