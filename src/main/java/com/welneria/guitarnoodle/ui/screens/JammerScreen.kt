package com.welneria.guitarnoodle.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.songs.DrumStyle
import com.welneria.guitarnoodle.songs.Jammer
import com.welneria.guitarnoodle.songs.PcmOutput
import com.welneria.guitarnoodle.songs.PlaybackController
import com.welneria.guitarnoodle.songs.Song
import com.welneria.guitarnoodle.songs.SongDoctor
import com.welneria.guitarnoodle.songs.SongSynth
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Jammer: pick a key, a progression, a strum style, drums and a tempo, and it plays a backing
 * track built by [Jammer.build] through the same controller, synth and output as the song player,
 * with the pentatonic scale to solo over.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun JammerScreen(prefs: Prefs, onBack: () -> Unit) {
    var tonic by remember { mutableIntStateOf(0) }
    var minor by remember { mutableStateOf(false) }
    var progId by remember { mutableStateOf(Jammer.PROGRESSIONS.first().id) }
    var style by remember { mutableStateOf(Jammer.Style.STRUM) }
    var drums by remember { mutableStateOf(DrumStyle.ROCK) }
    var bpm by remember { mutableIntStateOf(90) }
    // The track now sounding and its controller; null while stopped.
    var controller by remember { mutableStateOf<PlaybackController?>(null) }
    var track by remember { mutableStateOf<Song?>(null) }
    var preparing by remember { mutableStateOf(false) }
    val player = remember { PcmOutput.factory() }
    val scope = rememberCoroutineScope()
    // Moves the chord display along while playing.
    rememberNow(100L)

    DisposableEffect(Unit) {
        onDispose { player.stop() }
    }

    // Switching between major and minor keeps the progression only when the new key offers it.
    val progressions = Jammer.progressionsFor(minor)
    val prog = progressions.firstOrNull { it.id == progId } ?: progressions.first()
    val flats = SongDoctor.usesFlats(tonic, minor)

    // Builds the track and renders it off the main thread; about 32 bars, so short progressions repeat.
    fun play() {
        val song = Jammer.build(tonic, minor, prog, style, bpm, repeats = (32 / prog.steps.size).coerceAtLeast(2))
        val c = PlaybackController(song, SongSynth(a4 = prefs.a4Hz), player, AppClock::now)
        c.drums = drums
        track = song
        controller = c
        preparing = true
        scope.launch {
            withContext(AppDispatchers.compute) { c.play() }
            preparing = false
            // A change made while it was being prepared has already moved on from this track.
            if (controller !== c) c.stop()
        }
    }

    fun stop() {
        controller?.stop()
        controller = null
    }

    // Any change stops the track, since it was built for the old settings.
    fun change(block: () -> Unit) {
        stop()
        block()
    }

    // A finished play-through reads as stopped.
    controller?.let { if (!preparing && it.updateFinished()) controller = null }
    val playing = controller

    ScreenFrame("Jammer", onBack) {
        Text(
            "A backing band in any key. Pick the chords and the feel, press play and solo over it.",
            color = Tokens.muted, fontSize = 14.sp
        )
        Spacer(Modifier.height(12.dp))
        Card {
            Text("Key", color = Tokens.muted, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (pc in 0 until 12) {
                    Chip(SongDoctor.noteName(pc, flats), tonic == pc) { change { tonic = pc } }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Chip("Major", !minor, Tokens.teal) { change { minor = false } }
                Chip("Minor", minor, Tokens.teal) { change { minor = true } }
            }
            Spacer(Modifier.height(10.dp))
            Text("Progression", color = Tokens.muted, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (p in progressions) {
                    Chip(p.label, p.id == prog.id, Tokens.repertoire) { change { progId = p.id } }
                }
            }
            Text(prog.feel, color = Tokens.muted, fontSize = 12.sp)
            Text(
                prog.steps.joinToString("  ") { Jammer.chordName(Math.floorMod(tonic + it.semis, 12), it.quality, flats) },
                color = Tokens.text, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.testTag("jam_chords")
            )
        }
        Spacer(Modifier.height(12.dp))
        Card {
            Text("Feel", color = Tokens.muted, fontSize = 13.sp)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (s in Jammer.Style.entries) Chip(s.label, s == style, Tokens.amber) { change { style = s } }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                for (d in DrumStyle.entries) Chip(d.label, d == drums, Tokens.coral) { change { drums = d } }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Jammer.build accepts 40..220 BPM.
                StepButton("\u2212") { change { bpm = (bpm - 5).coerceAtLeast(40) } }
                Text("$bpm BPM", color = Tokens.text, fontSize = 20.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("jam_bpm"))
                StepButton("+") { change { bpm = (bpm + 5).coerceAtMost(220) } }
            }
        }
        Spacer(Modifier.height(12.dp))
        PrimaryButton(
            when {
                preparing -> "Getting the band ready..."
                playing != null -> "Stop"
                else -> "Play"
            },
            Modifier.fillMaxWidth().testTag("jam_play"),
            Tokens.repertoire,
            !preparing
        ) { if (playing != null) stop() else play() }
        if (playing != null && !preparing) {
            // The chord under the playhead; the count-in sits before bar one.
            val song = track ?: return@ScreenFrame
            val bar = song.barAtQ(playing.positionQ().coerceAtLeast(0.0))
            Spacer(Modifier.height(8.dp))
            Text(
                if (playing.isCountingIn()) "Count-in..." else "Now: ${song.bars[bar].chord}  (bar ${bar + 1} of ${song.bars.size})",
                color = Tokens.amber, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.testTag("jam_now")
            )
        }
        Spacer(Modifier.height(12.dp))
        Card(Modifier.testTag("jam_scale")) {
            val (name, notes) = Jammer.soloScale(tonic, minor)
            Text("Solo with", color = Tokens.muted, fontSize = 13.sp)
            Text(name, color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text(notes.joinToString("  "), color = Tokens.repertoire, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}
