package com.welneria.guitarnoodle.engines

/**
 * Accumulates effective elapsed time between ticks. The first tick only sets the baseline.
 * Ticks that come after an inactivity gap of [idleLimitMs] or longer are excluded, so time spent
 * idle is not counted. Pure Kotlin, no Android types.
 */
class IdleClock(private val idleLimitMs: Long = 90_000L) {
    var effectiveMs: Long = 0L
        private set
    /**
     * -1 means no baseline yet, so the first tick adds nothing.
     */
    private var lastTick: Long = -1L

    /**
     * Advance the clock to [nowMs]. [lastActivityMs] is the timestamp of the most recent activity.
     * If the gap since that activity is >= [idleLimitMs], this tick's span is excluded (the user was
     * idle); otherwise the span since the previous tick is added.
     */
    fun tick(nowMs: Long, lastActivityMs: Long) {
        if (lastTick >= 0L && nowMs - lastActivityMs < idleLimitMs) {
            effectiveMs += nowMs - lastTick
        }
        // The baseline moves on every tick, even idle ones, so an idle span is never added by a
        // later tick.
        lastTick = nowMs
    }
}
