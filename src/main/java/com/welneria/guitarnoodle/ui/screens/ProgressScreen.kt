/*
 * Shows the practice progress dashboard. It collects sessions, skill ratings and chord-change
 * results from the app database as Compose state. From these it derives a weekly report, radar
 * points, a heatmap grid and per-pair best scores, each cached with remember and recomputed only
 * when its own inputs change. ProgressScreen lays these out as cards and passes the radar points
 * to the private Radar composable and the heatmap cells to Heatmap; both draw on a Canvas, and
 * heatColour maps a cell's intensity to its fill.
 */
package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.engines.Analytics
import com.welneria.guitarnoodle.engines.HeatCell
import com.welneria.guitarnoodle.engines.RadarPoint
import com.welneria.guitarnoodle.engines.SessionRow
import com.welneria.guitarnoodle.engines.WeeklyReport
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.theory.ChangeSets
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.color
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlin.math.cos
import kotlin.math.sin

/** Progress dashboard: the weekly report, the skills radar, the last-12-weeks
 *  heatmap, and personal records. Everything is *computed* in `engines/Analytics`;
 *  this screen only draws.
 *
 *  The report leads with the headline. The radar shows the four pillars at their
 *  estimated level; a pillar without data is listed as "not measured yet". */
@Composable
fun ProgressScreen(onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    // Each flow starts as an empty list, so the first composition draws an empty report, radar and
    // heatmap until the database emits.
    val sessions by app.db.sessions().observeAll().collectAsState(initial = emptyList())
    val skills by app.db.skills().observeAll().collectAsState(initial = emptyList())
    val changes by app.db.chordChanges().observeAll().collectAsState(initial = emptyList())
    // Keyed on rememberNow(60_000L), so today is reread from AppClock whenever that value changes,
    // not on every recomposition.
    val today = remember(rememberNow(60_000L)) { AppClock.today() }

    // Each stored session is reduced to its day, pillar and effective seconds before Analytics
    // builds the report; it is rebuilt only when sessions or today change.
    val report: WeeklyReport = remember(sessions, today) {
        Analytics.weeklyReport(
            sessions.map { SessionRow(it.epochDay, it.pillar, it.effectiveSec) },
            today,
        )
    }
    val radar = remember(skills) {
        Analytics.radar(skills.map { Triple(it.skill, it.elo, it.answered) })
    }
    // Minutes per day are the day's summed effectiveSec divided by 60 with integer division. For
    // example, sessions of 90 s and 100 s on one day give 190 / 60 = 3 minutes, and a day
    // totalling under 60 s becomes 0.
    val heat = remember(sessions, today) {
        Analytics.heatmap(
            sessions.groupBy { it.epochDay }.mapValues { (_, day) -> day.sumOf { it.effectiveSec } / 60 },
            today,
        )
    }
    // Keeps the best changes count per pair and sorts pairs from best to worst. For example, "C-G"
    // results of 30 and 42 give ("C-G", 42). maxOf cannot see an empty list here, because every
    // groupBy group holds at least one entry.
    val records = remember(changes) {
        changes.groupBy { it.pair }
            .map { (pair, list) -> pair to list.maxOf { it.changes } }
            .sortedByDescending { it.second }
    }

    ScreenFrame("Progress", onBack) {
        // The weekly report: the headline first, then the practice
        // mix by pillar, then the optional suggestion.
        Card(Modifier.testTag("progress_report")) {
            Text("This week", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(report.headline, color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("report_headline"))
            Spacer(Modifier.height(8.dp))
            // Clamped to at least 1 so the bar width division below never divides by zero, even
            // when every pillar has 0 minutes.
            val maxMin = (report.minutesByPillar.values.maxOrNull() ?: 0).coerceAtLeast(1)
            Pillar.entries.forEach { p ->
                val min = report.minutesByPillar.getValue(p)
                // The three row weights (0.32, 0.5, 0.18) sum to 1, splitting the row into label,
                // bar track and minutes text.
                Row(Modifier.fillMaxWidth().height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.label, color = Tokens.text, fontSize = 13.sp, modifier = Modifier.weight(0.32f))
                    Box(Modifier.weight(0.5f).height(8.dp)) {
                        Canvas(Modifier.fillMaxWidth().height(8.dp)) {
                            drawRoundRect(color = Tokens.bg, size = size, cornerRadius = CornerRadius(8f, 8f))
                            if (min > 0) {
                                // The bar is scaled against the busiest pillar. With a 60-minute
                                // maximum, a 30-minute pillar fills half the track, and the
                                // busiest pillar fills all of it.
                                val w = size.width * min / maxMin
                                drawRoundRect(color = p.color(), size = Size(w, size.height),
                                    cornerRadius = CornerRadius(8f, 8f))
                            }
                        }
                    }
                    Text("$min min", color = Tokens.muted, fontSize = 12.sp,
                        modifier = Modifier.weight(0.18f).padding(start = 8.dp))
                }
            }
            report.suggestion?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Tokens.muted, fontSize = 12.sp, modifier = Modifier.testTag("report_suggestion"))
            }
            Spacer(Modifier.height(4.dp))
            // Chooses "day" only for exactly 1, so 0 days reads "0 days played".
            Text("${report.daysPracticed} day${if (report.daysPracticed == 1) "" else "s"} played · " +
                    "longest ${report.longestDayMin} min", color = Tokens.muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(12.dp))
        Card(Modifier.testTag("progress_radar")) {
            Text("Skills", color = Tokens.knowledge, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Radar(radar)
            radar.forEach { point ->
                val line = point.pillar.label + ": " +
                    if (point.level == 0) "not measured yet" else "level ${point.level} (${point.answered} answers)"
                Text(line, color = if (point.level == 0) Tokens.muted else Tokens.text, fontSize = 13.sp,
                    modifier = Modifier.testTag("skill:" + point.pillar.name))
            }
            // The hint appears while at least one pillar is still unmeasured.
            if (radar.any { it.level == 0 }) {
                Text("Take the skill check, or play a drill, to fill in the gaps.",
                    color = Tokens.muted, fontSize = 12.sp)
            }
        }

        Spacer(Modifier.height(12.dp))
        Card(Modifier.testTag("progress_heatmap")) {
            Text("Last 12 weeks", color = Tokens.teal, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Heatmap(heat)
            Spacer(Modifier.height(4.dp))
            // Counts every cell with more than zero minutes across all weeks, so days under a
            // minute are not counted.
            val practiced = heat.flatten().count { it.minutes > 0 }
            Text("$practiced day${if (practiced == 1) "" else "s"} with practice. " +
                    "Each square is a day, newest at the right.", color = Tokens.muted, fontSize = 12.sp,
                modifier = Modifier.testTag("heat_summary"))
        }

        // Personal records: best chord changes in a minute, per pair or per set.
        if (records.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Card(Modifier.testTag("progress_changes")) {
                Text("Best chord changes in a minute", color = Tokens.technique, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold)
                // Only the top eight pairs are listed, because records is already sorted best
                // first.
                records.take(8).forEach { (pair, best) ->
                    Row(Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top) {
                        // A key with "@" names a set id before the "@" and a suffix after it. If
                        // ChangeSets.byId returns null for that id, the raw key is shown.
                        // Otherwise the "-" in a pair is shown as an arrow, so "C-G" reads "C ↔
                        // G".
                        val label = if (pair.contains("@")) {
                            val set = ChangeSets.byId(pair.substringBefore("@"))
                            if (set == null) pair else set.title + " in " + pair.substringAfter("@")
                        } else pair.replace("-", " ↔ ")
                        Text(label, color = Tokens.text, fontSize = 14.sp)
                        Text(best.toString(), color = Tokens.amber, fontSize = 14.sp,
                            fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** The four-pillar radar, drawn as four concentric rings, spokes and a polygon.
 *  Level 0 is drawn just off the centre, so an un-measured skill still shows as a
 *  small dot. Levels above the top (10) are clamped to the outer ring. */
@Composable
private fun Radar(points: List<RadarPoint>) {
    // Fixes which pillar sits at which vertex. Technique is at the top, Repertoire right, Ear
    // bottom and Knowledge left.
    val order = listOf(Pillar.Technique, Pillar.Repertoire, Pillar.Ear, Pillar.Knowledge)
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(1.6f)
            .testTag("radar_canvas"),
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The radius is taken from the height, which is the shorter side at aspect 1.6. The rings
        // therefore span 84% of the height, leaving room for the vertex dots.
        val r = size.height * 0.42f
        val centre = Offset(cx, cy)

        // Vertex `index` starts at the top and goes clockwise, a quarter turn each.
        fun point(index: Int, fraction: Float): Offset {
            // Index 1 gives angle π/2, so the point is (cx + len, cy), to the right of the centre.
            // Index 2 gives angle π, so y becomes cy + len, below the centre; y is subtracted
            // because screen y grows downward.
            val angle = index * (Math.PI / 2)
            val len = r * fraction
            return Offset(cx + sin(angle).toFloat() * len, cy - len * cos(angle).toFloat())
        }

        // Four faint concentric rings.
        listOf(0.25f, 0.5f, 0.75f, 1f).forEach { f ->
            val ring = Path()
            // Each ring is a square turned to point at the four spokes, at a quarter, half, three
            // quarters and all of r.
            for (i in 0 until 4) {
                val p = point(i, f)
                if (i == 0) ring.moveTo(p.x, p.y) else ring.lineTo(p.x, p.y)
            }
            ring.close()
            drawPath(ring, Tokens.muted.copy(alpha = 0.35f), style = Stroke(width = 2f))
        }
        // Spokes.
        for (i in 0 until 4) {
            drawLine(Tokens.muted.copy(alpha = 0.35f), centre, point(i, 1f), strokeWidth = 2f)
        }
        // The level polygon.
        val poly = Path()
        order.forEachIndexed { i, p ->
            val level = points.first { it.pillar == p }.level
            // Level 3 maps to 0.3 of the radius and level 10 to the full radius. Level 0 is raised
            // to 0.04 so it stays visible, and anything above 10 is capped at 1.
            val f = (level / 10f).coerceIn(0.04f, 1f)
            val v = point(i, f)
            if (i == 0) poly.moveTo(v.x, v.y) else poly.lineTo(v.x, v.y)
        }
        poly.close()
        // The same path is filled translucent first and then outlined opaque, so the outline stays
        // crisp over the fill.
        drawPath(poly, Tokens.amber.copy(alpha = 0.28f))
        drawPath(poly, Tokens.amber, style = Stroke(width = 4f))
        // The dots are drawn after the polygon so they sit on top of it. They repeat the same
        // fraction calculation so each dot lands exactly on its vertex.
        order.forEachIndexed { i, p ->
            val level = points.first { it.pillar == p }.level
            val f = (level / 10f).coerceIn(0.04f, 1f)
            drawCircle(p.color(), radius = 9f, center = point(i, f))
        }
    }
}

/** The activity heatmap, a GitHub-style grid: rows are days of the week, columns
 *  are weeks. Colour intensity is bucketed minutes; future cells are left blank. */
@Composable
private fun Heatmap(cells: List<List<HeatCell>>) {
    // The aspect ratio is columns over 7, so the canvas height fits seven square rows per weekly
    // column.
    Canvas(
        Modifier
            .fillMaxWidth()
            .aspectRatio(cells.size / 7f)
            .testTag("heat_canvas"),
    ) {
        val cols = cells.size
        val gap = size.width * 0.012f
        // The cell side is the width left after the gaps between columns, divided by the column
        // count. For example, width 1200 with 12 columns gives a gap of 14.4 and a cell of (1200 −
        // 158.4) / 12 ≈ 86.8. Seven rows then need about 694 px, which fits the 700 px height.
        val cell = (size.width - gap * (cols - 1)) / cols
        cells.forEachIndexed { c, week ->
            week.forEachIndexed { row, hc ->
                if (hc.future) return@forEachIndexed
                val x = c * (cell + gap)
                val y = row * (cell + gap)
                drawRoundRect(
                    color = heatColour(hc.intensity),
                    topLeft = Offset(x, y),
                    size = Size(cell, cell),
                    cornerRadius = CornerRadius(cell * 0.2f, cell * 0.2f),
                )
            }
        }
    }
}

/**
 * Intensities 1 to 3 are teal with rising opacity. Any value not handled above, such as 4 or more
 * or a negative number, falls to amber.
 */
private fun heatColour(intensity: Int): Color = when (intensity) {
    0 -> Tokens.bg
    1 -> Tokens.teal.copy(alpha = 0.30f)
    2 -> Tokens.teal.copy(alpha = 0.55f)
    3 -> Tokens.teal.copy(alpha = 0.80f)
    else -> Tokens.amber
}
