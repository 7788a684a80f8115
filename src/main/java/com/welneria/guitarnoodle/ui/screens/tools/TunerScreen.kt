/*
 * Shows a live guitar tuner that polls AudioEngine about every 33 ms and turns each pitch reading
 * into a note name, a cents error, a needle position and a status line. The poll loop keeps two
 * values: the latest reading, and a "held" reading that stays for HOLD_MS after the signal drops,
 * so the display does not blank between plucks. Each poll bumps `tick`, which makes the frame
 * recompose and re-run the note matching and the in-tune timer. The retry counter keys both the
 * mic start/stop effect and the poll loop, so the error card's retry restarts both. Tuning choice
 * and A4 are saved to Prefs as they change.
 */
package com.welneria.guitarnoodle.ui.screens.tools

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.audio.PitchReading
import com.welneria.guitarnoodle.audio.ReferenceTone
import com.welneria.guitarnoodle.audio.Tuning
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/** How long the last detected pitch stays on screen after the signal drops. */
private const val HOLD_MS = 1200L
/**
 * Half-width of the in-tune band in cents. It drives both the teal colour and the in-tune timer.
 */
private const val IN_TUNE_CENTS = 3.0

@OptIn(ExperimentalLayoutApi::class) // FlowRow is still experimental in this Compose version
@Composable
fun TunerScreen(prefs: Prefs, onBack: () -> Unit) {
    // Starts from the saved tuning id.
    var tuning by remember { mutableStateOf(Tuning.byId(prefs.tuningId)) }
    var chromatic by remember { mutableStateOf(false) }
    // Prefs stores A4 as a Double, and `toInt` drops any fractional part here.
    var a4 by remember { mutableIntStateOf(prefs.a4Hz.toInt()) }
    var error by remember { mutableStateOf<AppError?>(null) }
    // Placeholder reading with no pitch and a very low level, used until the first poll replaces
    // it.
    var reading by remember { mutableStateOf(PitchReading(0.0, 0.0, -120.0, false, false)) }
    var held by remember { mutableStateOf<PitchReading?>(null) }
    // Time of the last reading that had a pitch. The poll loop compares against it to expire
    // `held`.
    var heldAt by remember { mutableLongStateOf(0L) }
    // Zero means the in-tune timer is not running. Otherwise it holds the time the pitch first
    // entered the band.
    var inTuneSince by remember { mutableLongStateOf(0L) }
    var retry by remember { mutableIntStateOf(0) }
    var tick by remember { mutableIntStateOf(0) } // recompute once per poll (~30 Hz)

    // Clamps to Notes.A4_MIN..A4_MAX before saving, so repeated +/− presses stop at the limits
    // instead of storing out-of-range values.
    fun setA4(hz: Int) {
        a4 = hz.coerceIn(Notes.A4_MIN, Notes.A4_MAX)
        prefs.a4Hz = a4.toDouble()
    }

    // Keyed on retry: each increment disposes the old effect, calling stopInput, then sets the
    // noise floor and starts input again. A non-null result from startInput shows the error card.
    DisposableEffect(retry) {
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        error = AudioEngine.startInput()
        onDispose { AudioEngine.stopInput() }
    }
    // Keyed on Unit, so the reference tone is stopped only when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose { ReferenceTone.stop() }
    }

    // Runs until the screen leaves composition, and restarts when retry changes. For example, if
    // the last pitch was seen at t=1000 ms, `held` is cleared on the first poll after t=2200 ms.
    LaunchedEffect(retry) {
        while (true) {
            val r = AudioEngine.read()
            reading = r
            val now = AppClock.now()
            if (r.hasPitch) {
                held = r
                heldAt = now
            } else if (held != null && now - heldAt > HOLD_MS) {
                held = null
            }
            tick++
            delay(33)
        }
    }

    ScreenFrame("Tuner", onBack) {
        // Reading the state inside this lambda subscribes it to `tick`. Without this, the matching
        // code below would not re-run each poll.
        tick // read so the frame recomposes each poll
        error?.let {
            ErrorCard(it, onRetry = { retry++ })
            Spacer(Modifier.height(12.dp))
        }

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Selecting chromatic keeps `tuning` unchanged, so tapping a tuning chip later
            // restores string matching.
            Chip("Chromatic", chromatic) { chromatic = true }
            Tuning.ALL.forEach { t ->
                val selected = !chromatic && t.id == tuning.id
                // Tapping a tuning chip also leaves chromatic mode and saves the choice.
                Chip(t.label, selected) {
                    chromatic = false
                    tuning = t
                    prefs.tuningId = t.id
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        Card {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Reference pitch", color = Tokens.muted, fontSize = 12.sp)
                    Text("A4 = $a4 Hz", color = Tokens.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                StepButton("−") { setA4(a4 - 1) }
                Spacer(Modifier.width(8.dp))
                StepButton("+") { setA4(a4 + 1) }
            }
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Chip("432 Hz", a4 == 432, Tokens.ear) { setA4(432) }
                Chip("440 Hz", a4 == 440, Tokens.amber) { setA4(440) }
                // Shown only for values set with the step buttons. Its click does nothing, since
                // it only reports the current value.
                if (a4 != 432 && a4 != 440) {
                    Chip("$a4 Hz custom", true, Tokens.knowledge) { }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        // The display uses the held reading, so the note stays up to HOLD_MS after the sound
        // fades. `hasPitch` comes from the live reading, so it tells whether the sound is still
        // present.
        val a4d = a4.toDouble()
        val r = held
        val hasPitch = reading.hasPitch

        // Resolve the active note name, the reference frequency, and the error.
        val matchedIdx = if (r != null && !chromatic) {
            tuning.nearestString(r.hz, a4d)
        } else null
        val name: String
        val target: Double?
        val cents: Double
        when {
            r == null -> { name = "–"; target = null; cents = 0.0 }
            matchedIdx != null -> {
                target = Notes.midiToHz(tuning.strings[matchedIdx], a4d)
                name = tuning.noteName(matchedIdx)
                // String mode measures against the matched string's pitch and clamps to ±99, so a
                // badly detuned string still shows a bounded error.
                cents = Notes.centsBetween(r.hz, target).coerceIn(-99.0, 99.0)
            }
            else -> {
                val n = Notes.nearest(r.hz, a4d)
                name = n.name
                target = Notes.midiToHz(n.midi, a4d)
                cents = n.cents
            }
        }

        // The timer starts only while a live pitch is in the band. A held reading inside the band
        // neither starts nor resets it, and leaving the band resets it. Example: the pitch enters
        // the band at t=0, and "In tune" appears only on the first recomposition after t=500 ms.
        val tuneNow = r != null && abs(cents) <= IN_TUNE_CENTS
        val now = AppClock.now()
        if (tuneNow && hasPitch) {
            if (inTuneSince == 0L) inTuneSince = now
        } else if (!tuneNow) inTuneSince = 0L
        val inTune = tuneNow && inTuneSince != 0L && now - inTuneSince > 500

        // Example: −8 cents is amber, −20 is coral, and 2 is teal.
        val color = when {
            r == null -> Tokens.muted
            abs(cents) <= IN_TUNE_CENTS -> Tokens.teal
            abs(cents) <= 15.0 -> Tokens.amber
            else -> Tokens.coral
        }
        Card {
            // Dimmed when nothing is held, or when only the held value remains after the live
            // pitch is gone.
            Gauge(cents, color, dimmed = r == null || !hasPitch)
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(name, color = color, fontSize = 72.sp, fontWeight = FontWeight.Black)
                // Inside the band but before the 500 ms has passed, the flat/sharp text still
                // shows. For example, −2.4 cents reads "2¢ flat · tighten". A single space keeps
                // the line's height when nothing is held.
                val status = when {
                    r == null -> " "
                    inTune -> "In tune ✓"
                    cents < 0 -> "%.0f¢ flat · tighten".format(-cents)
                    else -> "%.0f¢ sharp · loosen".format(cents)
                }
                Text(
                    status,
                    color = if (inTune) Tokens.teal else Tokens.text,
                    fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // What you're hitting vs what it should be.
                    FreqBox("Heard", r?.let { "%.2f".format(it.hz) } ?: "––", color)
                    FreqBox("Target", target?.let { "%.2f".format(it) } ?: "––", Tokens.muted)
                }
                // Explains why nothing is held, using the live reading's running flag and level.
                if (r == null) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        statusLine(reading, prefs.noiseFloorDb),
                        color = Tokens.muted, fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        if (!chromatic) {
            Spacer(Modifier.height(14.dp))
            Card {
                Text(
                    tuning.label + ": " + tuning.summary,
                    color = Tokens.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
                Text(
                    "low string → high string. Tap a note to hear it.",
                    color = Tokens.muted, fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Strings run from low to high. The label `6 - i` numbers index 0 as string 6.
                    tuning.strings.forEachIndexed { i, midi ->
                        val active = matchedIdx == i && r != null
                        val hz = Notes.midiToHz(midi, a4d)
                        Column(
                            Modifier.clickable { ReferenceTone.play(hz) },
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("${6 - i}", color = Tokens.muted, fontSize = 11.sp)
                            Box(
                                Modifier.size(46.dp)
                                    .background(
                                        if (active) color else Tokens.bg,
                                        CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    tuning.noteName(i),
                                    color = if (active) Tokens.bg else Tokens.text,
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                )
                            }
                            Text("%.1f".format(hz), color = Tokens.muted, fontSize = 10.sp)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        LevelRow(reading)
    }
}

@Composable
private fun FreqBox(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Tokens.muted, fontSize = 12.sp)
        Row(verticalAlignment = Alignment.Bottom) {
            Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(" Hz", color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.padding(bottom = 4.dp))
        }
    }
}

/**
 * A level under the noise floor plus 6 dB counts as too quiet. For example, with a floor of −60
 * dB, anything below −54 dB reads "Pluck one string". Louder sound with no held pitch gets the
 * "didn't hear clearly" text.
 */
private fun statusLine(r: com.welneria.guitarnoodle.audio.PitchReading, floorDb: Double): String = when {
    !r.running -> "Mic not running"
    r.levelDb < floorDb + 6 -> "Pluck one string"
    else -> "Didn't hear that clearly — pluck one string and let it ring"
}

/** Needle spanning ±50 cents; -50 hangs left, +50 right. */
@Composable
private fun Gauge(cents: Double, color: Color, dimmed: Boolean) {
    // Clamps cents to ±50 and maps that to ±60 degrees. For example, 25 cents gives 30 degrees.
    // The spring animates the needle between polls.
    val angle by animateFloatAsState(
        targetValue = (cents.coerceIn(-50.0, 50.0) / 50.0 * 60.0).toFloat(),
        animationSpec = spring(dampingRatio = 0.7f, stiffness = 300f),
        label = "needle",
    )
    Canvas(
        Modifier.fillMaxWidth().aspectRatio(2f).padding(8.dp),
    ) {
        // Puts the pivot near the bottom edge, so the arc fits inside the 2:1 box.
        val cx = size.width / 2
        val cy = size.height * 0.95f
        val radius = size.height * 0.85f
        val sweep = 60f

        // There are 21 ticks, one every 5 cents. The −90 degree offset turns 0 cents straight up,
        // since canvas y grows downward. Ticks at multiples of 25 start further in, so they draw
        // longer. With step 5, only the 0 tick falls within `abs(i) <= 3` and is teal.
        for (i in -50..50 step 5) {
            val a = Math.toRadians(i / 50.0 * sweep - 90.0)
            val major = i % 25 == 0
            val r0 = radius * if (major) 0.80f else 0.88f
            val tickColor = if (abs(i) <= 3) Tokens.teal else Tokens.muted.copy(alpha = 0.6f)
            drawLine(
                tickColor,
                Offset(cx + cos(a).toFloat() * r0, cy + sin(a).toFloat() * r0),
                Offset(cx + cos(a).toFloat() * radius, cy + sin(a).toFloat() * radius),
                strokeWidth = if (major) 5f else 3f,
                cap = StrokeCap.Round,
            )
        }
        // Uses the same −90 degree rotation as the ticks, and the needle stops at 92% of the arc
        // radius.
        val na = Math.toRadians(angle - 90.0)
        drawLine(
            color.copy(alpha = if (dimmed) 0.45f else 1f),
            Offset(cx, cy),
            Offset(cx + cos(na).toFloat() * radius * 0.92f, cy + sin(na).toFloat() * radius * 0.92f),
            strokeWidth = 9f,
            cap = StrokeCap.Round,
        )
        drawCircle(color, radius = 12f, center = Offset(cx, cy))
    }
}

@Composable
private fun LevelRow(reading: com.welneria.guitarnoodle.audio.PitchReading) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Mic", color = Tokens.muted, fontSize = 12.sp)
        Spacer(Modifier.width(8.dp))
        // Maps −80..0 dB onto 0..1. For example, −40 dB fills half the bar, and anything quieter
        // than −80 dB shows empty.
        val frac = ((reading.levelDb + 80.0) / 80.0).toFloat().coerceIn(0f, 1f)
        Box(
            Modifier.weight(1f).height(8.dp).background(Tokens.card, RoundedCornerShape(4.dp)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(Modifier.fillMaxWidth(frac).height(8.dp).background(Tokens.teal, RoundedCornerShape(4.dp)))
        }
        Spacer(Modifier.width(12.dp))
        // The dot turns teal and the label reads "confident" only when the reading's agreed flag
        // is set.
        Box(
            Modifier.size(10.dp).background(
                if (reading.agreed) Tokens.teal else Tokens.muted, CircleShape,
            ),
        )
        Spacer(Modifier.width(6.dp))
        Text(if (reading.agreed) "confident" else "listening", color = Tokens.muted, fontSize = 12.sp)
    }
}
