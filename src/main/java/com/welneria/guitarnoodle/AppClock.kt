package com.welneria.guitarnoodle

import java.time.Instant
import java.time.ZoneId

/**
 * The app's wall clock. Code that measures time reads it through here instead of calling
 * [System.currentTimeMillis] directly, so the [source] can be swapped for a controllable one.
 * By default [source] is the real clock.
 */
object AppClock {
    /** Supplies the current epoch millis. */
    @Volatile var source: () -> Long = { System.currentTimeMillis() }

    /** The current time in epoch millis. */
    fun now(): Long = source()

    /** The current day as days-since-epoch in the device's local zone. */
    fun today(): Long =
        Instant.ofEpochMilli(now()).atZone(ZoneId.systemDefault())
            .toLocalDate().toEpochDay()

    /** Resets to the real clock. */
    fun reset() { source = { System.currentTimeMillis() } }
}
