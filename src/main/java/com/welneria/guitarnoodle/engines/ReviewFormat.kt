package com.welneria.guitarnoodle.engines

/**
 * Compact SRS-interval format — `<1m`, `10m`, `2h`, `1d`, `3mo`.
 *
 * Collapses an interval in milliseconds into a one-token compact form.
 */
object ReviewFormat {

    /**
     * Format a review [ms] interval as a compact unit string. Buckets:
     *  • sub-minute → `<1m`
     *  • <1 hour → `${m}m`
     *  • <1 day → `${h}h`
     *  • <30 days → `${d}d`
     *  • <365 days → `${mon}mo`  (30-day months)
     *  • else → `${y}y`          (365-day years)
     * Negative or zero ms give `<1m`.
     */
    fun interval(ms: Long): String {
        // Integer division floors, e.g. 59_999 ms becomes 59 s and gives "<1m", and 7_199_999 ms
        // gives "1h".
        val total = ms / 1000
        return when {
            total < 60 -> "<1m"
            total < 3_600 -> "${total / 60}m"
            total < 86_400 -> "${total / 3_600}h"
            total < 86_400L * 30 -> "${total / 86_400}d"
            // 45 days gives "1mo", and 364 days gives "12mo".
            total < 86_400L * 365 -> "${total / (86_400 * 30)}mo"
            else -> "${total / (86_400L * 365)}y"
        }
    }
}
