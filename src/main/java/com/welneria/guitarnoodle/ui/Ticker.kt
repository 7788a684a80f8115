package com.welneria.guitarnoodle.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import com.welneria.guitarnoodle.AppClock
import kotlinx.coroutines.delay

/**
 * A Compose recomposition tick. Screens read this (instead of calling
 * [AppClock.now] directly inside a composable, which would freeze the value in
 * a restartable group) so relative-time labels advance over a long session.
 */
@Composable
fun rememberNow(periodMs: Long = 1_000): Long {
    val now = remember { mutableLongStateOf(AppClock.now()) }
    // Keyed on periodMs so a new period restarts the loop.
    LaunchedEffect(periodMs) {
        while (true) {
            delay(periodMs)
            // Writing the state makes composables reading the returned value recompose.
            now.longValue = AppClock.now()
        }
    }
    return now.longValue
}
