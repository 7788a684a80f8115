package com.welneria.guitarnoodle.songs

import kotlin.ranges.coerceIn

/**
 * Lays the bar chart out as fixed-width rows of bars, reflowing on
 * resize: each row is packed greedily to the available width, then the bars
 * stretch to fill it exactly. Pure math.
 */
object TabLayout {
    const val MIN_BAR_WIDTH = 120f
    const val LEFT_MARGIN = 18f     // the first column's string labels live here
    const val NOTE_SPACING = 30f

    /**
     * For example, 4 beats give 4 × 30 + 28 = 148; 3 beats give 118, raised to 120.
     */
    fun idealWidth(bar: Bar): Float =
        maxOf(MIN_BAR_WIDTH, bar.beats.size * NOTE_SPACING + 2 * 14f)

    /** Rows of bars for [totalWidth]; every bar fits on its row (assuming a
     *  width of at least [MIN_BAR_WIDTH] + margin). */
    fun compute(song: Song, totalWidth: Float): List<TabRow> {
        require(totalWidth > MIN_BAR_WIDTH) { "layout needs a width wider than one bar" }
        val usable = totalWidth - LEFT_MARGIN
        val rows = mutableListOf<TabRow>()
        var current = mutableListOf<Pair<Int, Float>>() // (barIndex, idealWidth)
        var currentWidth = 0f
        fun flush() {
            if (current.isEmpty()) return
            // Stretch this row's bars to exactly fill the usable width
            val scale = usable / currentWidth
            var x = LEFT_MARGIN
            rows += TabRow(current.map { (bi, w) ->
                val pw = w * scale
                PlacedBar(bi, x, pw).also { x += pw }
            })
            current = mutableListOf(); currentWidth = 0f
        }
        song.bars.forEachIndexed { i, bar ->
            val w = idealWidth(bar).coerceAtMost(usable) // huge overflow bars get a full row
            // The current row is only flushed when it already has bars, so no row is ever empty.
            if (currentWidth + w > usable + 0.01f && current.isNotEmpty()) flush()
            current += i to w
            currentWidth += w
        }
        flush()
        return rows
    }

    /** The x of quarter-beat [beatInBar] inside [placed] — used by the
     *  playhead. */
    fun xForBeat(song: Song, placed: PlacedBar, beatInBar: Double): Float {
        val bar = song.bars[placed.barIndex]
        val pad = 14f
        val usable = placed.width - 2 * pad
        // Beats outside the bar pin to its edges.
        val frac = (beatInBar / bar.lengthQ).toFloat().coerceIn(0f, 1f)
        return placed.x + pad + frac * usable
    }

    /** Where the playhead sits at quarter [q], or null if no row shows that bar. */
    fun playheadAt(song: Song, rows: List<TabRow>, q: Double): Pair<Int, Float>? {
        val bar = song.barAtQ(q)
        val beatInBar = q - song.barStartsQ[bar]
        rows.forEachIndexed { ri, row ->
            row.bars.firstOrNull { it.barIndex == bar }?.let {
                return ri to xForBeat(song, it, beatInBar)
            }
        }
        return null
    }

    /** Hit-test: which bar is at ([rowIndex], [x]). Null outside any bar. */
    fun barAt(rows: List<TabRow>, rowIndex: Int, x: Float): Int? =
        rows.getOrNull(rowIndex)?.bars?.firstOrNull { x >= it.x && x < it.x + it.width }?.barIndex

    /**
     * String 1 is drawn on the top line.
     */
    fun stringY(string: Int, top: Float, lineGap: Float): Float =
        top + (string - 1) * lineGap
}
