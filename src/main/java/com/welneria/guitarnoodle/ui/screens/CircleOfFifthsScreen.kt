/*
 * Shows the circle of fifths as a tappable wheel, with the selected key's signature, scale,
 * neighbours and diatonic chords below it. CircleOfFifthsScreen keeps the wheel position, the
 * major/minor mode, the enharmonic spelling, the triad/seventh choice and the picked chord in
 * saveable state. It derives everything else from Circle on each recomposition. Wheel draws twelve
 * wedges with ring and at, and it turns a tap back into a position and a ring through onPick.
 * Tapping a DegreeChip records the chord and plays it through hear, which uses ChordLookup and
 * ReferenceTone; the tone is stopped when the screen leaves composition.
 */
package com.welneria.guitarnoodle.ui.screens

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.content.Content
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.theory.ChordLookup
import com.welneria.guitarnoodle.theory.Circle
import com.welneria.guitarnoodle.theory.DegreeChord
import com.welneria.guitarnoodle.theory.Function
import com.welneria.guitarnoodle.ui.components.ChordDiagram
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Interactive circle of fifths: pick a key on the wheel or from the list to see its
 * signature, relative key, scale, neighbours and diatonic chords (tap a chord to hear it).
 * Keys with two spellings get an enharmonic toggle, and the chords can be shown as triads
 * or sevenths.
 */
@Composable
fun CircleOfFifthsScreen(prefs: Prefs, onBack: () -> Unit, onChordBuilder: (() -> Unit)? = null) {
    // The same content value serves two purposes: playing a chord in hear and finding a fretboard
    // shape for the detail card.
    val content = ContentRepo.get(LocalContext.current)
    // Wheel position, shared by the wheel, the list chips and the neighbours card; Circle.key,
    // fifthUp and fifthDown all read it.
    var index by rememberSaveable { mutableStateOf(0) }      // 0..11
    var minor by rememberSaveable { mutableStateOf(false) }      // false = major, true = minor
    var useAlt by rememberSaveable { mutableStateOf(false) }     // alternative enharmonic spelling
    var sevenths by rememberSaveable { mutableStateOf(false) }
    // Index into diatonic, where -1 means no chord is picked. Every control that changes the chord
    // list resets it, so the detail card never shows a chord from an earlier list.
    var picked by rememberSaveable { mutableStateOf(-1) }
    // Silences the reference tone once the effect leaves composition.
    DisposableEffect(Unit) { onDispose { ReferenceTone.stop() } }

    val key = Circle.key(index)
    // The alternative spelling is only used when the key has one; otherwise useAlt has no effect,
    // even if it was left on by a key that did have one.
    val root = if (useAlt && key.altMajor != null) key.altMajor else key.major
    val minorRoot = if (useAlt && key.altMinor != null) key.altMinor else key.minor
    val tonic = if (minor) minorRoot else root
    // The shown spelling's signature: an enharmonic spelling counts from the other side of the circle.
    val sharps = Circle.sharpsForMajor(root) ?: key.sharps
    val scale = if (minor) Circle.minorScale(tonic) else Circle.majorScale(tonic)
    // Rebuilt on each recomposition from the tonic, the mode and the sevenths flag, so the chips
    // and detail card always match the current selections.
    val diatonic = Circle.chordsInKey(tonic, minor, sevenths)
    val a4 = prefs.a4Hz

    ScreenFrame("Circle of fifths", onBack) {
        Text("Tap a key on the wheel. Going clockwise, each key is a fifth higher and gains " +
                "one sharp; going anticlockwise it gains one flat.",
            color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(10.dp))

        // Major / minor switch + enharmonic toggle, right above the wheel they affect.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching mode keeps the wheel position, so the tonic moves between the key's major
            // and its relative minor.
            Chip("Major key", !minor, Tokens.amber) { minor = false; picked = -1 }
            Chip("Minor key", minor, Tokens.amber) { minor = true; picked = -1 }
            // The toggle only appears for keys with a second spelling, and its label names the
            // spelling you would switch to, not the one currently shown.
            if (key.altMajor != null) {
                val majorSpelling = if (useAlt) key.major else key.altMajor
                val minorSpelling = if (useAlt) key.minor else key.altMinor
                Chip("Use $majorSpelling / $minorSpelling", useAlt, Tokens.teal) { useAlt = !useAlt }
            }
        }
        Spacer(Modifier.height(10.dp))

        // A wheel tap sets both the position and the mode, because the ring that was hit decides
        // between major and minor.
        Wheel(
            selected = index, minorRing = minor, altSpelling = useAlt, sharps = sharps,
            modifier = Modifier.testTag("circle_wheel").semantics {
                contentDescription = "Circle of fifths wheel, ${tonic} ${if (minor) "minor" else "major"} " +
                    "selected, ${Circle.signatureText(sharps)}"
            },
            onPick = { i, wantMinor -> index = i; minor = wantMinor; picked = -1 }
        )

        Spacer(Modifier.height(8.dp))
        Text("Outer ring = major keys. Inner ring = their relative minors (same notes, different home).",
            color = Tokens.muted, fontSize = 11.sp)
        Spacer(Modifier.height(8.dp))

        // List alternative to the wheel.
        Text("Or pick from the list", color = Tokens.text, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the wheel, the list chips change only the position and leave the mode as it
            // was.
            Circle.KEYS.forEach { k ->
                Chip("${k.major} · ${k.minor}m", k.position == index, Tokens.repertoire) {
                    index = k.position; picked = -1
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // ── The selected key, spelled out ─────────────────────────────────────────
        Card(Modifier.testTag("circle_key_info")) {
            Text("$tonic ${if (minor) "minor" else "major"}", color = Tokens.amber,
                fontSize = 30.sp, fontWeight = FontWeight.Black,
                modifier = Modifier.testTag("circle_key_name"))
            Text(Circle.signatureText(sharps), color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.testTag("circle_signature"))
            Text(
                "Relative ${if (minor) "major" else "minor"}: " +
                    (if (minor) root else minorRoot) + (if (minor) "" else "m") +
                    " (same notes, different home note)", color = Tokens.muted, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Text("Scale: " + scale.joinToString("  "), color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.testTag("circle_scale"))
            Text(if (minor) "Formula: whole, half, whole, whole, half, whole, whole"
                 else "Formula: whole, whole, half, whole, whole, whole, half",
                color = Tokens.muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(10.dp))

        // "Why I, IV, V" made concrete: this key's neighbours on the wheel.
        Card(Modifier.testTag("circle_neighbours")) {
            Text("Neighbours: the closest keys", color = Tokens.text, fontSize = 15.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            val up = Circle.fifthUp(index)
            val down = Circle.fifthDown(index)
            Text("A fifth up: ${up.major} (the V chord, ${Circle.signatureText(up.sharps)})",
                color = Tokens.text, fontSize = 13.sp)
            Text("A fifth down: ${down.major} (the IV chord, ${Circle.signatureText(down.sharps)})",
                color = Tokens.text, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Text("Each neighbour differs by only one note, so songs slide between them easily. " +
                "That's why I, IV and V are the three chords most songs are built on.",
                color = Tokens.muted, fontSize = 12.sp)
        }

        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("Chords of the key", color = Tokens.text, fontSize = 15.sp,
                fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            Chip("Triads", !sevenths, Tokens.teal) { sevenths = false; picked = -1 }
            Chip("7ths", sevenths, Tokens.teal) { sevenths = true; picked = -1 }
        }
        Spacer(Modifier.height(6.dp))
        Text("Stack every second note of the scale (1-3-5) on each step and you get these " +
            "seven chords. Tap one to hear it.", color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))

        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip's position in diatonic is its scale degree order, and picked stores that
            // position.
            diatonic.forEachIndexed { i, ch ->
                DegreeChip(
                    Modifier.testTag("degree:${ch.name}").clickable {
                        // Selecting and playing happen together, so the detail card opens even if
                        // hear finds no voicing and plays nothing.
                        picked = i
                        hear(content, a4, ch)
                    },
                    picked == i, fnColor(ch.function), ch.roman, ch.name
                )
            }
        }

        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("● Home", color = Tokens.teal, fontSize = 11.sp)
            Text("● Moving away", color = Tokens.knowledge, fontSize = 11.sp)
            Text("● Tension", color = Tokens.coral, fontSize = 11.sp)
        }

        // getOrNull turns picked = -1, or a stale index, into null, which hides the detail card.
        diatonic.getOrNull(picked)?.let { ch ->
            Spacer(Modifier.height(10.dp))
            Card(Modifier.testTag("degree_detail")) {
                Text("${ch.name}: ${ch.roman}, ${ch.function.label.lowercase()}",
                    color = Tokens.amber, fontSize = 20.sp, fontWeight = FontWeight.Black)
                val d = ch.degree
                // The formula treats the degree as counting from 1 and wraps past 7. For degree 6
                // it reads 6, 1, 3, 5 (and 7 with sevenths); for degree 1 it reads 1, 3, 5 (7).
                Text("Built from scale notes ${d}, ${(d + 1) % 7 + 1}, ${(d + 3) % 7 + 1}" +
                    (if (sevenths) ", ${(d + 5) % 7 + 1}" else "") + ": " +
                    ch.notes.joinToString("  "), color = Tokens.text, fontSize = 13.sp,
                    modifier = Modifier.testTag("degree_built"))
                Spacer(Modifier.height(6.dp))
                // when we have a real shape for it, show that too
                ChordLookup.best(ch.name, content)?.let { drawn ->
                    ChordDiagram(drawn.def, prefs.leftHanded, baseFret = drawn.baseFret)
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("How to build your own chord", color = Tokens.text, fontSize = 15.sp,
                fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text("Take the scale, pick a note, then skip one, take the next, skip one, take the " +
                "next. For $tonic that gives ${diatonic.first().notes.joinToString("-")}. " +
                "Make the middle note one step lower and the chord turns minor; raise the top note " +
                "and it turns augmented.", color = Tokens.muted, fontSize = 12.sp)
            // The builder chip is only shown when the caller supplies a navigation callback.
            if (onChordBuilder != null) {
                Spacer(Modifier.height(8.dp))
                Chip("Open the chord builder", false, Tokens.amber, onChordBuilder)
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * These colours match the legend dots under the chord chips: teal for home, knowledge for moving
 * away, coral for tension.
 */
private fun fnColor(f: Function): Color = when (f) {
    Function.TONIC -> Tokens.teal
    Function.SUBDOMINANT -> Tokens.knowledge
    Function.DOMINANT -> Tokens.coral
}

/**
 * Returns without sound when no voicing is found for the chord name. Otherwise it plays that
 * voicing's MIDI notes, tuned to the user's A4 frequency.
 */
private fun hear(content: Content?, a4: Double, ch: DegreeChord) {
    val drawn = ChordLookup.best(ch.name, content) ?: return
    ReferenceTone.playMidis(drawn.midis, true, a4)
}

@Composable
private fun DegreeChip(
    modifier: Modifier,
    selected: Boolean,
    colour: Color,
    line1: String,
    line2: String
) {
    // When selected, the chip is filled with its function colour and both lines switch to the
    // background colour so they stay readable on the fill.
    Column(
        modifier
            .background(
                if (selected) colour else Tokens.card,
                RoundedCornerShape(14.dp)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(line1, color = if (selected) Tokens.bg else colour, fontSize = 12.sp,
            fontWeight = FontWeight.Bold)
        Text(line2, color = if (selected) Tokens.bg else Tokens.text, fontSize = 18.sp,
            fontWeight = FontWeight.Black)
    }
}

/** The wheel: major keys on the outer ring, relative minors on the inner ring, with the
 *  selected wedge highlighted. Tap a wedge to pick it; the radial position decides major
 *  vs minor (outer vs inner ring). */
@Composable
private fun Wheel(
    selected: Int,
    minorRing: Boolean,
    altSpelling: Boolean,
    sharps: Int,   // the shown spelling's signature, for the centre readout
    modifier: Modifier,
    onPick: (Int, Boolean) -> Unit
) {
    Canvas(
        modifier
            .fillMaxWidth()
            .aspectRatio(1f)
            .pointerInput(Unit) {
                // Tap coordinates are in pixels measured from the canvas's top-left, with y
                // growing downward.
                detectTapGestures { p ->
                    val cx = size.width / 2f
                    val cy = size.height / 2f
                    // Width works as the radius because aspectRatio(1f) makes the canvas square.
                    val radius = size.width / 2f
                    val dx = p.x - cx
                    val dy = p.y - cy
                    val r = hypot(dx, dy)
                    val frac = r / radius
                    // Taps in the centre readout (below 0.40) and beyond the edge are ignored. The
                    // accepted band is slightly wider than the drawn rings (0.42 to 0.98), which
                    // makes edge taps easier to hit.
                    if (frac in 0.40f..1.0f) {
                        // angle clockwise from 12 o'clock, shifted half a wedge so each wedge is centred on its key
                        val deg = Math.toDegrees(atan2(dy, dx).toDouble()) + 90.0 + 15.0
                        // Kotlin's % keeps the sign of the dividend, so a raw angle of -75 (a tap
                        // at 9 o'clock measured as -180) becomes 285 here.
                        val norm = ((deg % 360) + 360) % 360
                        // Each wedge is 30 degrees wide: 15 maps to position 0, 105 to position 3
                        // and 285 to position 9, the same positions the drawing code puts at 12, 3
                        // and 9 o'clock.
                        val pos = (norm / 30).toInt().coerceIn(0, 11)
                        // 0.68 is where the inner and outer rings meet, so any tap closer to the
                        // centre than that picks the minor key.
                        onPick(pos, frac < 0.68f)
                    }
                }
            }
    ) {
        // Drawing uses the smaller side for the radius, while tap handling uses the width; the two
        // agree because the canvas is square.
        val r = minOf(size.width, size.height) / 2f
        val c = Offset(size.width / 2f, size.height / 2f)
        // android.graphics.Paint is used because the labels are drawn with the native canvas's
        // drawText.
        val paint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }
        for (i in 0 until 12) {
            val k = Circle.key(i)
            // In the selected wedge, the active ring is amber and the other ring gets a dim
            // highlight, so the relative key stays visible.
            val isSel = i == selected
            // outer ring: major keys
            ring(r, c, 0.68f, 0.98f, i,
                if (isSel && !minorRing) Tokens.amber else if (isSel) Color(0xFF3A3050) else Tokens.card
            )
            // inner ring: relative minors
            ring(r, c, 0.42f, 0.68f, i,
                if (isSel && minorRing) Tokens.amber else if (isSel) Color(0xFF3A3050) else Color(0xFF1B1629)
            )

            // The angle is the wedge centre, with 0 at 12 o'clock and increasing clockwise.
            // Position 3 gives 0 radians, which is 3 o'clock; ring uses the same layout.
            val mid = Math.toRadians(i * 30.0 - 90.0)
            paint.color = (if (isSel && !minorRing) Tokens.bg else Tokens.text).toArgb()
            paint.textSize = r * 0.13f
            val major = if (altSpelling && k.altMajor != null) k.altMajor else k.major
            val tPos = at(c, r, mid, 0.83f)
            // drawText places the baseline at y, so shifting down by a third of the text size
            // roughly centres the label vertically on the ring.
            drawContext.canvas.nativeCanvas.drawText(major, tPos.x, tPos.y + paint.textSize / 3f, paint)

            paint.color = (if (isSel && minorRing) Tokens.bg else Tokens.muted).toArgb()
            paint.textSize = r * 0.10f
            val minor = (if (altSpelling && k.altMinor != null) k.altMinor else k.minor) + "m"
            val mPos = at(c, r, mid, 0.55f)
            drawContext.canvas.nativeCanvas.drawText(minor, mPos.x, mPos.y + paint.textSize / 3f, paint)

            paint.color = Tokens.muted.toArgb()
            paint.textSize = r * 0.06f
        }

        // Centre readout: the selected key's signature
        paint.color = Tokens.amber.toArgb()
        paint.textSize = r * 0.16f
        // Turns the signed count into text, with negative numbers meaning flats: -3 gives "3
        // flats", 1 gives "1 sharp" and 0 gives "no # or b".
        val sig = when {
            sharps == 0 -> "no # or b"
            sharps > 0 -> "$sharps sharp" + (if (sharps > 1) "s" else "")
            else -> "${-sharps} flat" + (if (sharps < -1) "s" else "")
        }
        drawContext.canvas.nativeCanvas.drawText(sig, c.x, c.y + paint.textSize / 3f, paint)
    }
}

/** Draw one wedge-ring band for the pie position `pos` (0..11), using a center-out fraction
 *  band so the outer and inner rings butt together cleanly on the same wedge grid. */
private fun DrawScope.ring(
    radius: Float, center: Offset, rInner: Float, rOuter: Float, pos: Int, color: Color
) {
    // A stroke is centred on its path, so the arc is drawn at the band's middle radius and given
    // the band's thickness. With radius 100 and a band from 0.68 to 0.98, the arc sits at 83 with
    // width 30, covering 68 to 98.
    val mid = (rInner + rOuter) / 2f * radius
    // drawArc measures 0 degrees at 3 o'clock, clockwise. The offset -105 is -90 to start at 12
    // o'clock plus half a wedge, so position 0 spans -105 to -75, centred on the top.
    drawArc(
        color = color,
        startAngle = pos * 30f - 105f,
        sweepAngle = 30f,
        useCenter = false,
        topLeft = Offset(center.x - mid, center.y - mid),
        size = Size(mid * 2, mid * 2),
        style = Stroke(width = (rOuter - rInner) * radius)
    )
}

/**
 * Converts polar coordinates (an angle and a fraction of the radius) to a canvas point. Used with
 * the wedge-centre angle to place labels on each ring.
 */
private fun at(center: Offset, radius: Float, angleRad: Double, frac: Float): Offset {
    return Offset(
        center.x + cos(angleRad).toFloat() * frac * radius,
        center.y + sin(angleRad).toFloat() * frac * radius
    )
}
