/*
 * Runs a metronome screen that holds tempo, beats per bar and accent in Compose state, loading
 * tempo and meter from Prefs and saving them back on each change. Start and stop go through
 * AudioEngine. While playing, a polling loop copies the engine's beat counter into state, and the
 * row of dots lights the dot for that count modulo beats per bar. Tempo changes reach a running
 * engine through setBpm, but meter or accent changes stop and restart it. Leaving composition
 * stops playback.
 */
package com.welneria.guitarnoodle.ui.screens.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.engines.TapTempo
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.ui.SessionTracker
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.theme.Tokens

import kotlin.math.roundToInt

import kotlinx.coroutines.delay

@Composable
fun MetronomeScreen(prefs: Prefs, onBack: () -> Unit) {
    var bpm by remember { mutableIntStateOf(prefs.bpm) }
    var beatsPerBar by remember { mutableIntStateOf(prefs.beatsPerBar) }
    // Accent is not read from or saved to Prefs, so it is on again each time this state is first
    // created.
    var accent by remember { mutableStateOf(true) }
    var playing by remember { mutableStateOf(false) }
    // -1 stands for no beat yet; the beat dots treat any negative value as nothing lit.
    var currentBeat by remember { mutableLongStateOf(-1L) }
    var audioError: AppError? by remember { mutableStateOf(null) }
    // Kept across recompositions so successive taps reach the same TapTempo instance.
    val tapper = remember { TapTempo() }

    TrackSession("metronome", Pillar.Technique)
    // Stop the metronome whenever this screen leaves composition.
    DisposableEffect(Unit) { onDispose { AudioEngine.stopMetronome() } }

    // startMetronome returns an error or null. On failure the error is shown and playing stays
    // false, so the poll loop never runs. On success the null clears any earlier error card.
    fun start() {
        val err = AudioEngine.startMetronome(bpm, beatsPerBar, accent)
        audioError = err
        playing = err == null
    }
    // Resetting currentBeat keeps the last polled beat from staying lit after playback ends.
    fun stop() {
        AudioEngine.stopMetronome()
        playing = false
        currentBeat = -1L
    }
    // Clamped to the slider's 30..250 range, so pressing + at 250 asks for 251 and stays at 250.
    // The clamped value is saved, and it is sent to the engine only while it is running.
    fun setTempo(v: Int) {
        bpm = v.coerceIn(30, 250)
        prefs.bpm = bpm
        if (playing) AudioEngine.setBpm(bpm)
    }

    // Beat pulse, polled from the audio engine while playing.
    LaunchedEffect(playing) {
        // Counts poll passes so the session heartbeat can be throttled.
        var n = 0
        // When playing turns false the effect key changes and this coroutine is cancelled; the
        // loop condition also ends it.
        while (playing) {
            currentBeat = AudioEngine.currentBeat()
            delay(15)
            // 60 passes with a 15 ms delay each come to at least 900 ms, so the heartbeat fires
            // roughly once a second.
            if (++n % 60 == 0) SessionTracker.touch()     // heartbeat, ~ once a second
        }
    }

    ScreenFrame("Metronome", onBack) {
        // Retry calls start again with the current tempo, meter and accent.
        audioError?.let { err ->
            ErrorCard(err, onRetry = { start() })
            Spacer(Modifier.height(12.dp))
        }
        Card {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    StepButton("−") { setTempo(bpm - 1) }
                    Text("$bpm", color = Tokens.text, fontSize = 72.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .padding(horizontal = 24.dp))
                    StepButton("+") { setTempo(bpm + 1) }
                }
                Text("BPM", color = Tokens.muted, fontSize = 13.sp)
                Slider(value = bpm.toFloat(), onValueChange = { setTempo(it.roundToInt()) },
                    valueRange = 30f..250f,
                    colors = SliderDefaults.colors(thumbColor = Tokens.amber, activeTrackColor = Tokens.amber))
                Spacer(Modifier.height(12.dp))
                // Beat dots
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    for (b in 0 until beatsPerBar) {
                        // For example, beat 9 with 4 beats per bar gives 9 % 4 = 1, which lights
                        // the second dot. The modulo runs on the Long before the narrowing.
                        val on = playing && currentBeat >= 0 &&
                                (currentBeat % beatsPerBar).toInt() == b
                        val color = when {
                            // The first beat turns amber only when accent is enabled; otherwise it
                            // lights teal like any other beat.
                            on && b == 0 && accent -> Tokens.amber
                            on -> Tokens.teal
                            else -> Tokens.bg
                        }
                        Box(
                            Modifier
                                .size(if (b == 0) 30.dp else 24.dp)
                                .background(color, CircleShape)
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text("Beats per bar", color = Tokens.muted, fontSize = 13.sp)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // If the saved beatsPerBar is not one of these four values, no chip shows as selected.
            listOf(2, 3, 4, 6).forEach { b ->
                Chip(label = "$b", selected = beatsPerBar == b, onClick = {
                    beatsPerBar = b; prefs.beatsPerBar = b
                    if (playing) { stop(); start() }
                })
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Accent beat 1", color = Tokens.text, fontSize = 15.sp,
                modifier = Modifier.weight(1f))
            // Accent is passed only to startMetronome, so a running metronome has to restart to
            // pick up the new setting.
            Switch(checked = accent, onCheckedChange = { accent = it; if (playing) { stop(); start() } },
                colors = SwitchDefaults.colors(checkedTrackColor = Tokens.amber))
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            PrimaryButton(if (playing) "Stop" else "Start", Modifier.weight(1f)) {
                if (playing) stop() else start()
            }
            PrimaryButton("Tap", Modifier.weight(1f), color = Tokens.ear) {
                // tap returns null until it can produce a tempo. The result goes through setTempo,
                // so it is clamped, saved and pushed to a running engine.
                tapper.tap(AppClock.now())?.let { setTempo(it) }
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("Tip: practise slow and clean. Speed comes from accuracy, not the other way round.",
            color = Tokens.muted, fontSize = 13.sp)
    }
}
