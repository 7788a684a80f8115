/*
 * Runs the two calibration tests, a room noise-floor measurement and a beep-based round-trip
 * latency test, plus a tap-along latency estimate used when the beep test cannot run. Each button
 * launches a coroutine in the composition scope that starts an AudioEngine mode, polls it with
 * short delays while updating the shared progress value, then saves the result to Prefs and stops
 * audio. The busy and tapping flags keep the tests from overlapping by disabling the buttons of
 * the others. Tap timestamps from the pad and click times from a BeatClock both use AppClock, and
 * TapLatency compares them once the tap loop ends.
 */
package com.welneria.guitarnoodle.ui.screens.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.BeatClock
import com.welneria.guitarnoodle.engines.TapLatency
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.ui.OnAppBackgrounded
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.theme.Tokens

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Calibrate screen: measures the room noise floor and the round-trip latency. If the beep test
 * can't be used, tapping along to the click lets [TapLatency] estimate the latency (saved as rough).
 */
@Composable
fun CalibrationScreen(prefs: Prefs, onBack: () -> Unit) {
    // This scope is cancelled when the screen leaves composition, which also cancels any test
    // still running inside it.
    val scope = rememberCoroutineScope()
    // Null hides the noise-floor line and labels the button "Measure"; a stored floor is shown
    // only if prefs.calibrated is set.
    var noiseFloorDb by remember { mutableStateOf<Double?>(if (prefs.calibrated) prefs.noiseFloorDb else null) }
    // A stored latency of zero or less counts as not measured, so the saved tap estimate is forced
    // above zero further down.
    var latencyMs by remember { mutableStateOf<Float?>(prefs.latencyMs.takeIf { it > 0f }) }
    // Null when idle, "noise" or "latency" while a test runs; the test buttons and the tap-along
    // start button are enabled only while it is null.
    var busy by remember { mutableStateOf<String?>(null) }
    // Both progress bars share this value, which works because only one test can be busy at a
    // time.
    var progress by remember { mutableFloatStateOf(0f) }
    var error by remember { mutableStateOf<AppError?>(null) }
    // A cancelled coroutine skips its own stopInput/stopMetronome lines, so leaving the screen
    // mid-test relies on this cleanup to stop audio.
    DisposableEffect(Unit) {
        onDispose {
            AudioEngine.stopInput()
            AudioEngine.stopMetronome()
        }
    }
    // Tap-along fallback (2b). Tap timestamps are collected in taps; tapCount drives recomposition.
    var tapping by remember { mutableStateOf(false) }
    var tapCount by remember { mutableStateOf(0) }
    var tapResult by remember { mutableStateOf<TapLatency.Result?>(null) }
    // Remembered so it survives recomposition; it is not observable state, and it is cleared at
    // the start of each tap run.
    val taps = remember { mutableListOf<Long>() }
    // Clearing tapping ends the tap loop at its next check, which then stops the metronome and
    // evaluates whatever taps were collected.
    OnAppBackgrounded {
        if (tapping) tapping = false
    }

    ScreenFrame("Calibrate", onBack) {
        Text(
            "Two quick checks so the app hears you fairly. You can redo them any time.",
            color = Tokens.muted,
            fontSize = 14.sp,
        )
        Spacer(modifier = Modifier.height(16.dp))

        error?.let {
            ErrorCard(it)
            Spacer(modifier = Modifier.height(12.dp))
        }

        Card {
            Text("1 · Room noise", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Stay quiet for 3 seconds. Don't touch the strings.", color = Tokens.muted, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(10.dp))
            if (busy == "noise") {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Tokens.teal,
                )
            } else {
                noiseFloorDb?.let { Text("Noise floor: %.0f dB ✓".format(it), color = Tokens.teal, fontSize = 15.sp) }
            }
            Spacer(modifier = Modifier.height(10.dp))
            PrimaryButton(
                text = if (noiseFloorDb == null) "Measure" else "Measure again",
                enabled = busy == null && !tapping,
                onClick = {
                    scope.launch {
                        // A successful start assigns null here, which also clears any earlier
                        // error card.
                        error = AudioEngine.startInput()
                        if (error != null) return@launch
                        busy = "noise"
                        // A -120 dB floor sits below the -100 dB lower clamp used for the result
                        // and stays in effect until the measured floor replaces it.
                        AudioEngine.setNoiseFloorDb(-120.0)
                        val samples = mutableListOf<Double>()
                        // 90 reads about 33 ms apart take roughly 3 s, and progress climbs from
                        // 1/90 to 1.
                        repeat(90) { i ->
                            samples += AudioEngine.read().levelDb
                            progress = (i + 1) / 90f
                            delay(33)
                        }
                        // Takes the median: with 90 samples this is index 45 of the sorted list.
                        // It is then clamped, so -110 becomes -100 and -15 becomes -20. The list
                        // is never empty here.
                        val floor = samples.sorted()[samples.size / 2].coerceIn(-100.0, -20.0)
                        noiseFloorDb = floor
                        prefs.noiseFloorDb = floor
                        AudioEngine.setNoiseFloorDb(floor)
                        // Input is stopped and busy cleared only when the loop finishes normally;
                        // on cancellation the dispose effect stops input instead.
                        AudioEngine.stopInput()
                        busy = null
                    }
                },
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card {
            Text("2 · Delay (latency)", color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Unplug headphones, set media volume to about 70%, and lay the phone on a table. " +
                    "It will play 10 short beeps and time how long the mic takes to hear them.",
                color = Tokens.muted,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(10.dp))
            if (busy == "latency") {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                    color = Tokens.teal,
                )
            } else {
                latencyMs?.let { Text("Round trip: %.0f ms ✓  (used to make timing scores fair)".format(it), color = Tokens.teal, fontSize = 15.sp) }
            }
            Spacer(modifier = Modifier.height(10.dp))
            PrimaryButton(
                text = if (latencyMs == null) "Run beep test" else "Run again",
                enabled = busy == null && !tapping,
                onClick = {
                    scope.launch {
                        // Use the saved noise floor during the beep test.
                        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
                        error = AudioEngine.startLatencyTest()
                        if (error != null) return@launch
                        busy = "latency"
                        // t0 drives both the progress bar and the 15 s timeout.
                        val t0 = AppClock.now()
                        while (true) {
                            val r = AudioEngine.latencyResultMs()
                            // Progress fills over 7 s and then stays full while polling continues;
                            // for example, 3.5 s shows 0.5.
                            progress = ((AppClock.now() - t0) / 7000f).coerceAtMost(1f)
                            // A positive result is checked first, so it wins even past the
                            // timeout. Any other value except -2 keeps polling every 100 ms.
                            when {
                                r > 0f -> {
                                    latencyMs = r
                                    prefs.latencyMs = r
                                    // False marks the value as coming from the beep test; the
                                    // tap-along path sets it true.
                                    prefs.latencyRough = false
                                    break
                                }
                                r == -2f -> {
                                    error = ErrorCodes.LATENCY_NOT_HEARD
                                    break
                                }
                                // With no positive result and no -2 after 15 s, the same not-heard
                                // error is shown.
                                AppClock.now() - t0 > 15_000L -> {
                                    error = ErrorCodes.LATENCY_NOT_HEARD
                                    break
                                }
                            }
                            delay(100)
                        }
                        // The loop exits only through a break, so these stops run after success,
                        // not-heard and timeout alike.
                        AudioEngine.stopMetronome()
                        AudioEngine.stopInput()
                        busy = null
                    }
                },
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Card(Modifier.testTag("tap_card")) {
            Text(
                "2b · Tap along (if the beep test won't work)",
                color = Tokens.text,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Tap the pad on every click, 12 times. It's a rougher estimate than the beep test, " +
                    "but works with headphones and in noisy rooms.",
                color = Tokens.muted,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // While tapping, the pad replaces both the result text and the start button.
            if (tapping) {
                // Each new press (pressed now, not pressed before) counts as one tap.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(110.dp)
                        .testTag("tap_pad")
                        .background(Tokens.amber, RoundedCornerShape(20.dp))
                        .pointerInput(Unit) {
                            awaitPointerEventScope {
                                while (true) {
                                    val e = awaitPointerEvent()
                                    // One event with several new fingers counts once, and a held
                                    // finger adds nothing until it is lifted and pressed again.
                                    if (e.changes.any { it.pressed && !it.previousPressed }) {
                                        // Uses the same AppClock that the tap loop feeds to
                                        // BeatClock, so taps and clicks share a timebase.
                                        taps += AppClock.now()
                                        tapCount = taps.size
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("TAP  ($tapCount / 12)", color = Tokens.bg, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
            } else {
                // Null right after a run starts and after an estimate is saved, so nothing is
                // shown then.
                when (val r = tapResult) {
                    is TapLatency.Result.Ok -> {
                        Text(
                            "About ${r.medianMs} ms (taps within ±${r.spreadMs} ms)",
                            modifier = Modifier.testTag("tap_result"),
                            color = Tokens.teal,
                            fontSize = 15.sp,
                        )
                        Spacer(modifier = Modifier.height(8.dp))
                        // Saving converts the result with TapLatency.toLatencyMs. A non-positive
                        // value becomes 1 ms so it is not read back as "not measured". Clearing
                        // tapResult then hides the estimate.
                        PrimaryButton(
                            text = "Use this estimate",
                            modifier = Modifier.fillMaxWidth().testTag("tap_save"),
                            color = Tokens.teal,
                            onClick = {
                                latencyMs = TapLatency.toLatencyMs(r).takeIf { it > 0f } ?: 1f
                                prefs.latencyMs = latencyMs!!
                                prefs.latencyRough = true // flagged: this came from tapping, not the beep test
                                tapResult = null
                            },
                        )
                    }
                    is TapLatency.Result.TooFew -> Text(
                        "I only matched ${r.used} taps to clicks. Tap on each click, 12 times.",
                        modifier = Modifier.testTag("tap_result"),
                        color = Tokens.coral,
                        fontSize = 14.sp,
                    )
                    is TapLatency.Result.TooUneven -> Text(
                        "Those taps were too uneven for a good estimate. Try again, tapping steadily with the click.",
                        modifier = Modifier.testTag("tap_result"),
                        color = Tokens.coral,
                        fontSize = 14.sp,
                    )
                    null -> {}
                }
                Spacer(modifier = Modifier.height(8.dp))
                // Disabled during the noise and beep tests; during tapping it is hidden rather
                // than disabled.
                PrimaryButton(
                    text = "Start tap-along",
                    modifier = Modifier.fillMaxWidth().testTag("tap_start"),
                    enabled = busy == null,
                    onClick = {
                        scope.launch {
                            // Old taps, count and result are reset first so a new run never mixes
                            // with the last one.
                            error = null
                            tapResult = null
                            taps.clear()
                            tapCount = 0
                            // Any error returned by the metronome is reported as METRONOME_STALLED
                            // rather than passed through.
                            val err = AudioEngine.startMetronome(80, 4, accent = true)
                            if (err != null) {
                                error = ErrorCodes.METRONOME_STALLED
                                return@launch
                            }
                            tapping = true
                            // The tempo matches the 80 BPM metronome. Every 8 ms the clock is fed
                            // the current time and the engine's current beat.
                            val clock = BeatClock(80.0)
                            val t0 = AppClock.now()
                            // Runs until 12 taps, a stop, or 40 s.
                            while (tapping && tapCount < 12 && AppClock.now() - t0 < 40_000) {
                                clock.poll(AppClock.now(), AudioEngine.currentBeat())
                                delay(8)
                            }
                            // Reached by any of the three loop exits: 12 taps, tapping cleared on
                            // background, or the 40 s cap.
                            AudioEngine.stopMetronome()
                            tapping = false
                            // If the clock never became ready there are no click times to compare,
                            // so the taps are not evaluated.
                            if (!clock.ready) {
                                error = ErrorCodes.METRONOME_STALLED
                                return@launch
                            }
                            // Click times up to 1 s after the last tap.
                            val last = taps.maxOrNull() ?: 0L
                            // At 80 BPM, beats 0 to 200 span 150 s, more than the 40 s cap. Beats
                            // the clock cannot place are dropped. With no taps, last is 0, so only
                            // clicks at or before 1000 pass.
                            val clicks = (0..200).mapNotNull { clock.timeOfBeat(it.toDouble()) }.filter { it <= last + 1_000 }
                            // toList passes a copy of the taps, so the estimate works on a fixed
                            // snapshot.
                            tapResult = TapLatency.estimate(clicks, taps.toList())
                        }
                    },
                )
            }
        }
    }
}
