package com.welneria.guitarnoodle.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlin.math.max
import kotlin.math.min

private val STRING_NAMES = listOf("e", "B", "G", "D", "A", "E")
// Single-dot fret markers; multiples of DOUBLE_INLAY get a double dot.
private val SINGLE_INLAYS = setOf(3, 5, 7, 9, 15, 17, 19, 21)
private const val DOUBLE_INLAY = 12

/**
 * The guitar fretboard renderer, drawn on a Compose Canvas.
 *
 * Strings run top→bottom (high e on top, low E on bottom); frets run
 * left→right. [leftHanded] flips the whole board (nut to the right)
 * for left-handed setups — the default is right-handed.
 *
 * It draws only: backing plate, nut, frets, fret dots, strings,
 * string names, fret numbers and the supplied [dots].
 *
 * @param startFret first displayed fret (0 ⇒ show the nut)
 * @param endFret   last displayed fret
 * @param minFretWidth minimum width per fret; the board scrolls when
 *   it doesn't fit at this width
 * @param stringGap distance between adjacent strings
 * @param onTap when non-null the board is tappable and reports the
 *   (string 1..6, fret) under the touch.
 *   Tap hit-testing uses the shown (stretched) fret geometry, so it
 *   lands correctly at any screen width.
 */
@Composable
fun FretboardView(
    dots: List<FretDot>,
    startFret: Int = 0,
    endFret: Int = 12,
    modifier: Modifier = Modifier,
    leftHanded: Boolean = false,
    minFretWidth: Dp = 36.dp,
    stringGap: Dp = 28.dp,
    onTap: ((string: Int, fret: Int) -> Unit)? = null,
    /** Accessibility description of the drawn chart. */
    description: String = "",
) {
    val start = startFret.coerceAtLeast(0)
    // Forces at least two frets, so cols is never below 2 and the fit width never divides by zero.
    val end = endFret.coerceAtLeast(start + 1)
    // Show the nut + open strings whenever the board starts at fret 0.
    val showOpen = start == 0
    // With the nut shown there is one open-string column plus frets 1..end. For example, 0..12
    // gives 13 columns.
    val cols = if (showOpen) end + 1 else end - start + 1

    val leftGutter = 26.dp
    val density = LocalDensity.current.density

    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = description },
    ) {
        // Stretch frets to fill the width when there's room; otherwise
        // keep minFretWidth and scroll when the board overflows.
        val availW = maxWidth - leftGutter
        val naturalFret = minFretWidth
        val fitFret = availW / cols
        // For example, a 400dp width minus the 26dp gutter over 13 columns gives about 28.8dp,
        // which is below 36dp. So frets stay 36dp wide, the board becomes 494dp, and it scrolls.
        val fretW = if (fitFret >= naturalFret) fitFret else naturalFret
        val boardW = leftGutter + fretW * cols
        val canScroll = boardW > maxWidth

        val boardH = stringGap * 5 + 52.dp

        var modBoard = Modifier
            .width(boardW)
            .height(boardH)
            .pointerInput(dots, start, end, leftHanded, fretW, onTap) {
                if (onTap != null) {
                    detectTapGestures { off ->
                        val topPx = 20f * density
                        // Mirrors the touch x the same way x() mirrors drawing, so left-handed
                        // taps hit the drawn fret.
                        val px = if (leftHanded) size.width - off.x else off.x
                        val c = ((px - leftGutter.toPx()) / fretW.toPx())
                            .toInt().coerceIn(0, cols - 1)
                        // With the nut shown, column 0 holds the open strings, so column c is fret
                        // c. Otherwise column 0 is startFret.
                        val f = if (showOpen) c else c + start
                        // Maps the touch y to the nearest string. (off.y - topPx) / gap is 0 at
                        // string 1 and 5 at string 6. Adding 1 gives the string number, and the
                        // extra 0.5 makes truncation round to the nearest one. For example, a tap
                        // 1.6 gaps below string 1 gives 3.1, so string 3.
                        val s = (((off.y - topPx) / stringGap.toPx()) + 1.5f)
                            .toInt().coerceIn(1, 6)
                        onTap(s, f)
                    }
                }
            }
        // The scroll wraps the wide board (outermost), so the board keeps its full width inside it.
        if (canScroll) modBoard = Modifier.horizontalScroll(rememberScrollState()).then(modBoard)

        Canvas(modifier = modBoard) {
            val gutterPx = leftGutter.toPx()
            val fw = fretW.toPx()
            val sg = stringGap.toPx()
            val topPx = 20f * density
            val nutX = gutterPx

            // frac 0 is the column's left fret wire and 0.5 its centre. Left-handed mirrors the
            // point across the canvas width.
            fun x(i: Int, frac: Float = 0.5f): Float {
                val px = nutX + fw * (i + frac)
                return if (leftHanded) size.width - px else px
            }
            fun colOf(f: Int): Int = if (showOpen) f else f - start
            fun y(s: Int): Float = topPx + sg * (s - 1)

            // The plate and fret lines reach half a string gap beyond the outer strings.
            val stringTop = topPx - 0.5f * sg
            val stringBot = topPx + 5.5f * sg

            /* backing plate */
            drawRoundRect(
                color = Color(0xFF2B2438),
                topLeft = Offset(min(x(0, 0f), x(cols, 0f)), stringTop),
                size = Size(cols * fw, stringBot - stringTop),
                cornerRadius = CornerRadius(10f),
            )

            /* inlay dots */
            for (f in max(start, 1)..end) {
                val cx = x(colOf(f))
                when {
                    f in SINGLE_INLAYS -> drawCircle(
                        Tokens.muted.copy(alpha = 0.25f), sg * 0.22f,
                        Offset(cx, (y(3) + y(4)) / 2f),
                    )
                    // Checked after the single inlays, so frets 12 and 24 get two dots, between
                    // strings 2/3 and 4/5.
                    f % DOUBLE_INLAY == 0 && f > 0 -> {
                        drawCircle(
                            Tokens.muted.copy(alpha = 0.25f), sg * 0.22f,
                            Offset(cx, (y(2) + y(3)) / 2f),
                        )
                        drawCircle(
                            Tokens.muted.copy(alpha = 0.25f), sg * 0.22f,
                            Offset(cx, (y(4) + y(5)) / 2f),
                        )
                    }
                }
            }

            /* frets + nut */
            for (i in (if (showOpen) 1 else 0)..cols) {
                val gx = x(i, 0f)
                val isNut = showOpen && i == 1
                drawLine(
                    color = if (isNut) Tokens.text else Tokens.muted,
                    start = Offset(gx, stringTop),
                    end = Offset(gx, stringBot),
                    strokeWidth = if (isNut) 7f else 2.5f,
                )
            }
            // left edge frame when the board is offset from the nut
            if (!showOpen) {
                drawLine(
                    Tokens.muted, Offset(x(0, 0f), stringTop),
                    Offset(x(0, 0f), stringBot), 2.5f,
                )
            }

            /* strings — lower = thicker */
            for (s in 1..6) {
                val sy = y(s)
                drawLine(
                    Tokens.muted.copy(alpha = 0.85f),
                    Offset(min(x(0, 0f), x(cols, 0f)), sy),
                    Offset(max(x(0, 0f), x(cols, 0f)), sy),
                    strokeWidth = 1.5f + (s - 1) * 0.9f,
                )
            }

            val labelPaint = Paint().apply {
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
                color = Tokens.muted.toArgb()
                textSize = 11f * density
            }
            val dotLabelPaint = Paint().apply {
                isAntiAlias = true
                textAlign = Paint.Align.CENTER
                typeface = Typeface.DEFAULT_BOLD
                color = Tokens.bg.toArgb()
            }
            // string letters in the gutter
            for (s in 1..6) {
                // Text is centred at 40% of the gutter, and the baseline is nudged down so the
                // letter sits on the string.
                drawContext.canvas.nativeCanvas.drawText(
                    STRING_NAMES[s - 1],
                    if (leftHanded) size.width - gutterPx * 0.4f else gutterPx * 0.4f,
                    y(s) + 4f * density,
                    labelPaint,
                )
            }

            /* fret numbers below the board */
            for (f in max(start, 1)..end) {
                val cx = x(colOf(f))
                drawContext.canvas.nativeCanvas.drawText(
                    f.toString(), cx, stringBot + 15f * density, labelPaint,
                )
            }

            /* the supplied dots */
            val dotR = min(fw * 0.36f, sg * 0.42f)
            for (d in dots) {
                // Dots outside the shown fret range or with an invalid string are skipped.
                // Open-string dots are therefore dropped when the board starts above fret 0.
                if (d.fret < start || d.fret > end || d.string !in 1..6) continue
                var cx = x(colOf(d.fret))
                if (d.fret == 0 && showOpen) cx = x(0)
                val cy = y(d.string)
                // Big dots are 20% larger and get an extra outline 3px outside the dot.
                val r = if (d.big) dotR * 1.2f else dotR
                if (d.ring) {
                    drawCircle(d.color, r, Offset(cx, cy), style = Stroke(width = 4f))
                } else {
                    drawCircle(d.color, r, Offset(cx, cy))
                }
                if (d.big) {
                    drawCircle(
                        Tokens.text, r + 3f, Offset(cx, cy),
                        style = Stroke(width = 3f),
                    )
                }
                d.label?.let { lbl ->
                    val fs = (if (lbl.length > 2) r * 0.8f else r * 1.05f)
                    dotLabelPaint.textSize = fs
                    // A ring dot's centre is hollow, so its label takes the dot colour. Filled
                    // dots use the background colour for contrast.
                    dotLabelPaint.color = if (d.ring) d.color.toArgb() else Tokens.bg.toArgb()
                    // The baseline is shifted down by about a third of the radius to centre the
                    // text vertically.
                    drawContext.canvas.nativeCanvas.drawText(
                        lbl, cx, cy + r * 0.36f, dotLabelPaint,
                    )
                }
            }
        }
    }
}
