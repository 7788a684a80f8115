package com.welneria.guitarnoodle.ui

import com.welneria.guitarnoodle.AppClock

/**
 * Time of the last activity. A plain object, no Compose, with a volatile
 * timestamp so `touch()` can be called from any thread.
 */
object SessionTracker {
  @Volatile
  var lastActivityMs = AppClock.now()

  /**
   * Called on every round poll frame, so a running round counts as activity.
   */
  fun touch() {
    lastActivityMs = AppClock.now()
  }
}
