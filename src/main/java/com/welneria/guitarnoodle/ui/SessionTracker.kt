package com.welneria.guitarnoodle.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.data.SessionEntity
import com.welneria.guitarnoodle.engines.IdleClock
import com.welneria.guitarnoodle.modules.Pillar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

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

/**
 * UI-layer session tracking wrapped around a screen's body. The idle
 * accounting itself lives in [IdleClock].
 *
 * On enter: touch + 1-second ticker that advances the clock with the last
 * activity time. On exit: the effective (non-idle) seconds are written to the
 * DB as one [SessionEntity]. Visits shorter than [MIN_SAVED_SEC] aren't
 * recorded.
 */
@Composable
fun TrackSession(moduleId: String, pillar: Pillar) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    val clock = remember { IdleClock() }
    // Remembered so recompositions keep the entry time; endMs is taken only at dispose.
    val startMs = remember { AppClock.now() }

    // Ticker: the coroutine cancels with the composition, so no extra teardown.
    LaunchedEffect(Unit) {
        SessionTracker.touch()
        while (true) {
            clock.tick(AppClock.now(), SessionTracker.lastActivityMs)
            delay(1_000)
        }
    }

    // Save once when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            val endMs = AppClock.now()
            // A final tick covers the stretch since the ticker's last pass, up to one second that
            // would otherwise go uncounted.
            clock.tick(endMs, SessionTracker.lastActivityMs)
            // Integer division truncates: 9,999 ms gives 9 seconds, which falls below
            // MIN_SAVED_SEC and is not saved.
            val seconds = (clock.effectiveMs / 1_000).toInt()
            if (seconds >= MIN_SAVED_SEC) {
                // onDispose cannot suspend and this screen's scope is ending, so the insert runs
                // in the app-wide scope.
                app.appScope.launch {
                    app.db.sessions().insert(
                        SessionEntity(
                            startMs = startMs,
                            endMs = endMs,
                            effectiveSec = seconds,
                            pillar = pillar.name,
                            moduleId = moduleId,
                            epochDay = AppClock.today(),
                        ),
                    )
                }
            }
        }
    }
}

/** Sessions shorter than this aren't recorded. */
private const val MIN_SAVED_SEC = 10
