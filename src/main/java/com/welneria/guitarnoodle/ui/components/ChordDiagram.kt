package com.welneria.guitarnoodle.ui.components

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.welneria.guitarnoodle.content.ChordDef
import com.welneria.guitarnoodle.ui.theme.Tokens

private const val FRET_ROWS = 5

/**
 * A chord box drawn on a Canvas: a nut when the shape starts at the first fret
 * (otherwise a position label), an X/O marker row, the barre, the dots and the
 * finger numbers. `leftHanded` mirrors the strings.
 */
@Composable
fun ChordDiagram(
    def: ChordDef,
    leftHanded: Boolean,
    modifier: Modifier = Modifier,
    baseFret: Int = 1,
) {
    Canvas(modifier = modifier.fillMaxWidth().aspectRatio(0.95f)) {
        val W = size.width
        val H = size.height
        val padX = W * 0.14f
        val padTop = H * 0.20f // room for the X/O row
        val gridW = W - padX * 2
        val gridH = H - padTop - H * 0.04f
        // Six strings leave five gaps.
        val strSpace = gridW / 5f
        val fretSpace = gridH / FRET_ROWS

        // Strings are indexed 0 to 5. When left-handed, string 0 is drawn at the right edge, padX
        // + 5 × strSpace.
        fun strX(s: Int) = padX + strSpace * if (leftHanded) (5 - s) else s
        // With baseFret 3, fret 3 maps to padTop + 0.5 × fretSpace, the middle of the first row.
        // Frets above baseFret + 4 land below the grid.
        fun fretY(r: Int) = padTop + fretSpace * (r - baseFret + 1 - 0.5f) // absolute fret → y of the fret's center

        // fret lines; the top one is drawn thick as the nut when the shape starts at the first fret
        for (r in 0..FRET_ROWS) {
            drawLine(
                color = Tokens.muted,
                start = Offset(padX, padTop + r * fretSpace),
                end = Offset(padX + gridW, padTop + r * fretSpace),
                strokeWidth = if (r == 0 && baseFret == 1) 7f else 2.5f,
            )
        }
        for (s in 0..5) drawLine(Tokens.muted, Offset(strX(s), padTop), Offset(strX(s), padTop + gridH), 2.5f)

        // A diameter of 0.72 of the tighter spacing keeps neighbouring dots apart.
        val dotR = minOf(strSpace, fretSpace) * 0.36f
        val labelPaint = Paint().apply {
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
            textSize = dotR * 1.25f
            color = Tokens.bg.toArgb()
        }

        // position label such as "3fr" beside the first fret row when the shape starts further up the neck
        if (baseFret > 1) {
            val posLabel = "${baseFret}fr"
            val labelX = if (leftHanded) W - padX * 0.5f else padX * 0.5f
            val labelY = padTop + fretSpace * 0.62f
            drawContext.canvas.nativeCanvas.drawText(
                posLabel,
                labelX,
                labelY,
                Paint().apply {
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = fretSpace * 0.42f
                    color = Tokens.muted.toArgb()
                },
            )
        }

        // barre
        def.barre?.let { bf ->
            val barredStrings = def.frets.indices.filter { def.frets[it] >= bf }
            // A barre touching one string would only duplicate its dot, so it is skipped.
            if (barredStrings.size >= 2) {
                val x1 = barredStrings.minOf { strX(it) } - dotR
                val x2 = barredStrings.maxOf { strX(it) } + dotR
                // The barre is drawn before the dots so the dots and finger numbers sit on top of
                // it.
                drawRoundRect(
                    color = Tokens.amber,
                    topLeft = Offset(x1, fretY(bf) - dotR),
                    size = Size(x2 - x1, dotR * 2),
                    cornerRadius = CornerRadius(dotR),
                )
            }
        }

        // dots + X/O markers
        def.frets.forEachIndexed { s, f ->
            val x = strX(s)
            when {
                f < 0 -> { // X
                    val y = padTop * 0.5f
                    val d = dotR * 0.55f
                    drawLine(Tokens.coral, Offset(x - d, y - d), Offset(x + d, y + d), 4f, cap = StrokeCap.Round)
                    drawLine(Tokens.coral, Offset(x - d, y + d), Offset(x + d, y - d), 4f, cap = StrokeCap.Round)
                }
                f == 0 -> drawCircle(Tokens.teal, dotR * 0.55f, Offset(x, padTop * 0.5f), style = Stroke(4f))
                else -> {
                    drawCircle(Tokens.amber, dotR, Offset(x, fretY(f)))
                    // def.fingers is read by string index, so it must be at least as long as
                    // def.frets. Values outside 1..4 draw no number.
                    val fingerNum = def.fingers[s]
                    if (fingerNum in 1..4) {
                        drawContext.canvas.nativeCanvas.drawText(
                            fingerNum.toString(),
                            x,
                            fretY(f) + dotR * 0.43f,
                            labelPaint,
                        )
                    }
                }
            }
        }
    }
}
