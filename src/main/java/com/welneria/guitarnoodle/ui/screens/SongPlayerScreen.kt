/*
 * Shows one library song as a drawn tab and drives its playback and a microphone "follow" mode.
 * SongPlayerScreen loads the song on the compute dispatcher, then PlayerBody owns a
 * PlaybackController for that song and keeps screen state for the loop pick, follow round,
 * preparation and errors. The controller's fields are not Compose state, so every change made
 * through it is followed by a counter bump that forces recomposition. In follow mode, a
 * FollowSession fed by a polling loop on AudioEngine replaces the controller as the source of the
 * cursor. Playback is always stopped before the mic starts, and the mic is released when follow
 * stops, the loop changes or the screen leaves.
 */
package com.welneria.guitarnoodle.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.welneria.guitarnoodle.AppClock
import com.welneria.guitarnoodle.AppDispatchers
import com.welneria.guitarnoodle.GuitarNoodleApp
import com.welneria.guitarnoodle.audio.AudioEngine
import com.welneria.guitarnoodle.audio.Notes
import com.welneria.guitarnoodle.content.ContentRepo
import com.welneria.guitarnoodle.data.Prefs
import com.welneria.guitarnoodle.health.AppError
import com.welneria.guitarnoodle.health.ErrorCodes
import com.welneria.guitarnoodle.modules.Pillar
import com.welneria.guitarnoodle.songs.FollowSession
import com.welneria.guitarnoodle.songs.LibrarySong
import com.welneria.guitarnoodle.songs.LoopPick
import com.welneria.guitarnoodle.songs.PcmOutput
import com.welneria.guitarnoodle.songs.PlaybackController
import com.welneria.guitarnoodle.songs.Song
import com.welneria.guitarnoodle.songs.SongDoctor
import com.welneria.guitarnoodle.songs.SongSynth
import com.welneria.guitarnoodle.songs.TabLayout
import com.welneria.guitarnoodle.songs.TabRow
import com.welneria.guitarnoodle.ui.SessionTracker
import com.welneria.guitarnoodle.ui.TrackSession
import com.welneria.guitarnoodle.ui.components.Card
import com.welneria.guitarnoodle.ui.components.Chip
import com.welneria.guitarnoodle.ui.components.ErrorCard
import com.welneria.guitarnoodle.ui.components.PrimaryButton
import com.welneria.guitarnoodle.ui.components.ScreenFrame
import com.welneria.guitarnoodle.ui.components.StepButton
import com.welneria.guitarnoodle.ui.rememberNow
import com.welneria.guitarnoodle.ui.theme.Tokens
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Loads a library song and shows the player, or a message if the song is missing. */
@Composable
fun SongPlayerScreen(
    songId: String,
    prefs: Prefs,
    onBack: () -> Unit,
) {
    // The cast assumes the application class is GuitarNoodleApp, which holds the song library; any
    // other application class throws ClassCastException here.
    val app = LocalContext.current.applicationContext as GuitarNoodleApp
    // Keyed on songId, so a new id restarts the lookup from Loading. The find runs on the compute
    // dispatcher, and a null result becomes Missing.
    val loaded by produceState<LoadState>(LoadState.Loading, songId) {
        value = withContext(AppDispatchers.compute) { findLoadedSong(app, songId) }
            ?.let { LoadState.Ready(it) }
            ?: LoadState.Missing
    }

    // Copying the delegated state into a local lets the Ready branch smart-cast to read
    // state.song.
    when (val state = loaded) {
        LoadState.Loading -> ScreenFrame("Song", onBack) {
            Text(text = "Loading...", modifier = Modifier.testTag("song_loading"), color = Tokens.muted)
        }
        LoadState.Missing -> ScreenFrame("Song", onBack) {
            // The Box exists to carry the "song_missing" tag, because ErrorCard takes no modifier.
            Box(modifier = Modifier.testTag("song_missing")) {
                ErrorCard(ErrorCodes.SONG_MISSING)
            }
        }
        is LoadState.Ready -> PlayerBody(state.song, prefs, onBack)
    }
}

@Composable
private fun PlayerBody(song: LibrarySong, prefs: Prefs, onBack: () -> Unit) {
    // The parsed Song inside the library entry; layout, synth, follow rounds and analysis all read
    // it.
    val parsed = song.song
    val context = LocalContext.current
    TrackSession("songs", Pillar.Repertoire)
    // One controller per song.
    val controller = remember(parsed.id) {
        // The key is only parsed.id, so the synth keeps the a4Hz it was built with even if the
        // preference changes while the screen is open.
        PlaybackController(
            parsed,
            SongSynth(a4 = prefs.a4Hz),
            PcmOutput.factory(),
            AppClock::now
        )
    }
    // Keyed on the controller, so a replaced or abandoned controller is disposed before the next
    // one takes over.
    DisposableEffect(controller) {
        onDispose {
            controller.stop()
        }
    }

    // A counter whose only job is invalidation: any change to controller flags, which Compose
    // cannot observe, is followed by a bump.
    var uiTick by remember { mutableIntStateOf(0) }
    fun bump() {
        uiTick++
    }
    // The two-tap loop selection; tap(bar) gives the next pick and pick.loop is the range handed
    // to the controller.
    var loopPick by remember { mutableStateOf(LoopPick.NONE) }
    // True while playback is being prepared off the main thread.
    var preparing by remember { mutableStateOf(false) }
    // Coroutines launched here are cancelled when PlayerBody leaves composition.
    val scope = rememberCoroutineScope()
    // A 50 ms ticker keeps the playhead moving between recompositions.
    rememberNow(50L)
    // Read so that every bump recomposes the body.
    uiTick
    // The controller's flags only change when it is asked, so poll it while playing.
    if (controller.playing) {
        // Runs on every recomposition while playing, which the 50 ms ticker keeps coming, so
        // activity is recorded throughout playback.
        SessionTracker.touch()
        // A true result means the controller's state moved, so one extra recomposition picks up
        // the new flags.
        if (controller.updateFinished()) bump()
    }

    // Follow mode: the song waits for you. `listening` is the last note heard by the mic.
    var follow by remember { mutableStateOf<FollowSession?>(null) }
    // Bumped whenever the session reports progress or restarts, since FollowSession's fields are
    // not observable either.
    var followTick by remember { mutableIntStateOf(0) }
    var listening by remember { mutableStateOf("") }
    // Null means no problem to show; an AppError here is rendered in the speed card.
    var followError by remember { mutableStateOf<AppError?>(null) }

    // Order matters: the controller is stopped, the noise floor is set, then input starts.
    // startInput returns an error or null, and storing it also clears any earlier error on
    // success. On failure no session is created.
    fun startFollow() {
        controller.stop() // two clocks on one speaker is not a feature
        AudioEngine.setNoiseFloorDb(prefs.noiseFloorDb)
        val result = AudioEngine.startInput()
        followError = result
        if (result != null) {
            return
        }
        // A selected loop becomes the round's span.
        val loop = controller.loop
        follow = FollowSession(
            parsed,
            loop?.first ?: 0,
            loop?.last ?: parsed.bars.lastIndex,
            prefs.a4Hz
        )
        bump()
    }

    // A no-op when no round is running, so the mic is only stopped when it was started.
    fun stopFollow() {
        if (follow != null) {
            AudioEngine.stopInput()
            follow = null
            listening = ""
            bump()
        }
    }

    // The callback runs after the user answers the system dialog: a grant goes straight into
    // startFollow, a refusal shows MIC_DENIED.
    val micPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            startFollow()
        } else {
            followError = ErrorCodes.MIC_DENIED
        }
    }

    // Leaving the screen releases the microphone if a follow round still holds it.
    DisposableEffect(Unit) {
        onDispose {
            // This reads the current follow state at dispose time, not the value when the effect
            // was created.
            if (follow != null) AudioEngine.stopInput()
        }
    }

    // Three cases: a running round stops; with permission already held the round starts now;
    // otherwise the permission dialog decides.
    fun toggleFollow() {
        if (follow != null) {
            stopFollow()
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED
        ) {
            startFollow()
        } else {
            micPermission.launch(Manifest.permission.RECORD_AUDIO)
        }
    }

    // Pausing is immediate. Starting sets preparing first, which disables the Play button, so a
    // second tap cannot launch another play while the first is still being prepared.
    fun togglePlay() {
        if (controller.playing) {
            controller.pause()
            bump()
            return
        }
        // Preparing the sound can be slow, so it runs on the compute dispatcher.
        preparing = true
        scope.launch {
            // play() runs off the main thread, and the lines after it run back on the
            // composition's dispatcher once it returns.
            withContext(AppDispatchers.compute) { controller.play() }
            preparing = false
            bump()
        }
    }

    // Records the pick and hands its range to the controller. A running round is torn down and
    // rebuilt so startFollow reads the new controller.loop as its span. Clearing follow before the
    // call makes startInput run fresh.
    fun applyLoop(pick: LoopPick) {
        loopPick = pick
        val wasPlaying = controller.playing
        controller.setLoop(pick.loop)
        // A running follow round restarts on the new span.
        if (follow != null) {
            AudioEngine.stopInput()
            follow = null
            startFollow()
        }
        if (wasPlaying) bump()
        bump()
    }

    // A stable local for smart casts below and for the effect key.
    val activeFollow = follow
    // Keyed on the session object and prefs: a new round, an ended round or a prefs change cancels
    // the old loop at its delay and starts over. A null session starts nothing.
    LaunchedEffect(activeFollow, prefs) {
        if (activeFollow == null) return@LaunchedEffect
        while (true) {
            // About thirty readings a second: the heard note name is shown, and the session
            // receives the pitch or 0.0 when there is none. A true return counts as progress.
            val reading = AudioEngine.read()
            val now = AppClock.now()
            listening = if (reading.hasPitch) {
                SessionTracker.touch()
                Notes.nearest(reading.hz, prefs.a4Hz).name
            } else {
                ""
            }
            if (activeFollow.onReading(if (reading.hasPitch) reading.hz else 0.0, now)) followTick++
            delay(33)
        }
    }
    // Read so that follow progress recomposes the body.
    followTick

    // While following, the cursor comes from the round; otherwise from the controller's position.
    val cursorQ = if (activeFollow != null) activeFollow.cursorQ(parsed) else controller.positionQ()
    // Count-in only applies to controller playback, never during a follow round.
    val counting = activeFollow == null && controller.isCountingIn()
    // A negative position is clamped to zero before the bar lookup.
    val barIndex = parsed.barAtQ(cursorQ.coerceAtLeast(0.0))
    // Shown tempo is the song tempo times the speed scale, rounded: 120 BPM at 0.75 shows 90.
    val bpm = (parsed.tempo * controller.tempoScale).roundToInt()

    ScreenFrame(parsed.title, onBack) {
        // A blank artist and a capo of zero are dropped, giving for example "120 BPM  ·  4/4  ·
        // capo 2".
        Text(
            text = listOfNotNull(
                parsed.artist.ifBlank { null },
                "${parsed.tempo} BPM",
                "${parsed.timeNum}/${parsed.timeDen}",
                parsed.capo.takeIf { it > 0 }?.let { "capo $it" }
            ).joinToString("  \u00b7  "),
            color = Tokens.muted,
            fontSize = 14.sp
        )
        // The curated blurb from the library index, when there is one.
        song.entry?.let { Text(it.blurb, color = Tokens.text, fontSize = 14.sp, modifier = Modifier.testTag("song_blurb")) }

        Spacer(Modifier.height(12.dp))
        Card {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // The available width in dp, which TabLayout lays bars into.
                val staffWidth = maxWidth.value
                // Layout is redone only when the song or width changes. A width of 121 dp or less
                // gives no rows, so nothing is drawn and no playhead is found.
                val rows = remember(parsed, staffWidth) {
                    if (staffWidth > 121f) TabLayout.compute(parsed, staffWidth) else emptyList()
                }
                // The playhead as a pair of row index and x in dp, or null when no row holds it.
                val head = TabLayout.playheadAt(parsed, rows, cursorQ.coerceAtLeast(0.0))
                Column(Modifier.testTag("tab")) {
                    rows.forEachIndexed { r, row ->
                        TabRowCanvas(
                            song = parsed,
                            row = row,
                            rowIndex = r,
                            playheadX = if (!counting && head != null && head.first == r) head.second else null,
                            loop = controller.loop,
                            primaryBar = barIndex,
                            onTapBar = { bar ->
                                applyLoop(loopPick.tap(bar))
                            }
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // Precedence runs follow, preparing, count-in, playing, stopped. For example, follow index
        // 2 of 10 steps shows "note 3 of 10".
        val status = when {
            activeFollow != null -> if (activeFollow.finished) {
                "Finished"
            } else {
                "Waiting for you: note ${activeFollow.index + 1} of ${activeFollow.steps.size}"
            }
            preparing -> "Getting the sound ready..."
            counting -> "Count-in..."
            controller.playing -> "Bar ${barIndex + 1} of ${parsed.bars.size}"
            else -> "Stopped at bar ${controller.restBar + 1} of ${parsed.bars.size}"
        }
        Text(status, color = Tokens.muted, fontSize = 13.sp, modifier = Modifier.testTag("song_status"))
        // Bar indices are zero-based, so a loop of 3..5 reads "Looping bars 4-6".
        val loopRange = controller.loop
        Text(
            when {
                loopRange == null -> "Tap a bar to loop it"
                loopRange.first == loopRange.last -> "Looping bar ${loopRange.first + 1}. Tap " +
                    "another bar to stretch the loop"
                else -> "Looping bars ${loopRange.first + 1}-${loopRange.last + 1}"
            },
            color = if (controller.loop != null) Tokens.amber else Tokens.muted,
            fontSize = 13.sp,
            modifier = Modifier.testTag("loop_status")
        )

        Spacer(Modifier.height(12.dp))
        // A follow round replaces the transport buttons with the target-note card.
        if (activeFollow == null) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Enabled only when nothing is being prepared and the song has notes to play.
                PrimaryButton(
                    if (controller.playing) "Pause" else "Play",
                    Modifier.weight(1f).testTag("play"),
                    Tokens.repertoire,
                    !preparing && parsed.hasNotes
                ) {
                    togglePlay()
                }
                // The stop is followed by a bump so the status line picks up the stopped state.
                PrimaryButton("Restart", Modifier.weight(1f).testTag("restart"), Tokens.card) {
                    controller.stop()
                    bump()
                }
                if (controller.loop != null) {
                    PrimaryButton("Clear loop", Modifier.weight(1f).testTag("clear_loop"), Tokens.card) {
                        // Going through applyLoop also resets the picker and rebuilds any running
                        // round over the whole song.
                        applyLoop(LoopPick.NONE)
                    }
                }
            }
        } else {
            Card(Modifier.testTag("follow_card")) {
                // current is null once no note is left, which switches the card to the score.
                val target = activeFollow.current
                if (target == null) {
                    Text(
                        text = "Nice! ${activeFollow.cleanPercent}% of the notes were right the first time.",
                        color = Tokens.teal,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.testTag("follow_done")
                    )
                    Spacer(Modifier.height(8.dp))
                    PrimaryButton("Play it again", Modifier.fillMaxWidth().testTag("follow_again"), Tokens.repertoire) {
                        // The restart changes the session in place, so the tick is bumped by hand
                        // to redraw.
                        activeFollow.restart()
                        followTick++
                    }
                } else {
                    Text("Play this now", color = Tokens.muted, fontSize = 13.sp)
                    Text(
                        text = target.midis.joinToString("  ") { Notes.name(it) },
                        color = Tokens.text,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Black,
                        modifier = Modifier.testTag("follow_target")
                    )
                    if (target.midis.size > 1) {
                        Text(
                            text = "A chord: play it, and any one of its notes moves you on",
                            color = Tokens.muted,
                            fontSize = 12.sp
                        )
                    }
                    Text(
                        text = if (listening.isEmpty()) "Listening..." else "Heard: $listening",
                        color = Tokens.muted,
                        fontSize = 13.sp,
                        modifier = Modifier.testTag("follow_heard")
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Card {
            Text("Speed", color = Tokens.muted, fontSize = 13.sp)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                // The scale is rounded onto the twentieths grid before stepping, so 0.75 becomes
                // 15, then 14, then 0.7.
                StepButton("\u2212") {
                    // Steps of 5%: the scale stays an exact k/20.
                    controller.setTempoScale(((controller.tempoScale * 20).roundToInt() - 1) / 20.0)
                    bump()
                }
                Text(
                    "$bpm BPM  (${(controller.tempoScale * 100).roundToInt()}%)",
                    color = Tokens.text,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.testTag("bpm")
                )
                StepButton("+") {
                    controller.setTempoScale(((controller.tempoScale * 20).roundToInt() + 1) / 20.0)
                    bump()
                }
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Because the steppers divide an integer by 20.0, 0.5, 0.75 and 1.0 come out as
                // the same exact doubles, so the equality test below marks the matching chip.
                for (scale in listOf(0.5, 0.75, 1.0)) {
                    Chip(
                        "${(scale * 100).roundToInt()}%",
                        controller.tempoScale == scale,
                        Tokens.repertoire
                    ) {
                        controller.setTempoScale(scale)
                        bump()
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both toggles write straight to the controller and bump, because its flags are
                // not observed.
                Chip(if (controller.countIn) "Count-in on" else "Count-in off", controller.countIn, Tokens.teal) {
                    controller.countIn = !controller.countIn
                    bump()
                }
                Chip(if (controller.click) "Click on" else "Click off", controller.click, Tokens.teal) {
                    controller.click = !controller.click
                    bump()
                }
            }
            Spacer(Modifier.height(10.dp))
            // Follow needs notes for the mic to match.
            if (parsed.hasNotes) {
                Chip(
                    if (activeFollow != null) "Follow mode: on" else "Follow mode: the song waits for you",
                    activeFollow != null,
                    Tokens.ear
                ) { toggleFollow() }
            }
            // The error stays until a later startFollow succeeds and stores null.
            followError?.let { error ->
                Spacer(Modifier.height(8.dp))
                Box(Modifier.testTag("follow_error")) { ErrorCard(error) }
            }
        }

        // Jump chips appear only when there is more than one section.
        if (parsed.sections.size > 1) {
            Spacer(Modifier.height(12.dp))
            Text("Jump to", color = Tokens.muted, fontSize = 13.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                for ((name, start) in parsed.sections) {
                    // A chip reads as selected only when stopped at its start bar.
                    Chip(name, controller.restBar == start && !controller.playing, Tokens.repertoire) {
                        // The loop is cleared in both the controller and the picker so they agree
                        // before the seek.
                        controller.setLoop(null)
                        loopPick = LoopPick.NONE
                        controller.seekTo(start)
                        bump()
                    }
                }
            }
        }

        // The chain is null when there is no library entry, no content repo or no matching node,
        // and then no card is shown.
        val why = song.entry?.let { entry -> ContentRepo.get(context)?.node(entry.why) }
        if (why != null) {
            Spacer(Modifier.height(16.dp))
            Card(Modifier.testTag("why_card")) {
                Text("Why it works", color = Tokens.knowledge, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(why.title, color = Tokens.text, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text(why.rule, color = Tokens.muted, fontSize = 14.sp)
            }
        }

        if (!parsed.hasNotes) {
            Spacer(Modifier.height(12.dp))
            Card(Modifier.testTag("chart_only")) {
                Text(text = "A chord chart from a recording", color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(text = "The chords above were worked out by listening: an estimate, so check them by ear. There are no notes to play along with, so strum the chords in time with the original.", color = Tokens.muted, fontSize = 13.sp)
            }
        }

        // Analysed once per song; any exception becomes null, so a failed analysis just hides the
        // card.
        val doctor = remember(parsed) { runCatching { SongDoctor.analyze(parsed) }.getOrNull() }
        if (doctor != null) {
            Spacer(Modifier.height(16.dp))
            Card(Modifier.testTag("doctor_card")) {
                Text("Song Doctor", color = Tokens.ear, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = (if (doctor.sure) "Key: " else "Probably in ") + doctor.keyName,
                    color = Tokens.text,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.testTag("doctor_key")
                )
                Text(
                    "Could also feel like ${doctor.relativeName}: same notes, different home.",
                    color = Tokens.muted,
                    fontSize = 12.sp
                )

                if (doctor.progression.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Chord loop: ${doctor.progression.joinToString("  ")}",
                        color = Tokens.text,
                        fontSize = 15.sp,
                        modifier = Modifier.testTag("doctor_loop")
                    )
                }
                if (doctor.form.isNotEmpty()) {
                    Text("Shape: ${doctor.form.joinToString("  ")}", color = Tokens.text, fontSize = 15.sp)
                }
                if (doctor.outsiders.isNotEmpty()) {
                    Text(
                        "Colour chords from outside the key: ${doctor.outsiders.joinToString(", ")}",
                        color = Tokens.amber,
                        fontSize = 13.sp
                    )
                }

                Spacer(Modifier.height(6.dp))
                Text(
                    "To solo over it: ${doctor.soloScaleName}",
                    color = Tokens.text,
                    fontSize = 15.sp,
                    modifier = Modifier.testTag("doctor_scale")
                )
                Text(
                    doctor.soloScaleNotes.joinToString("  "),
                    color = Tokens.repertoire,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "An estimate from the notes and chords on the page, not a verdict.",
                    color = Tokens.muted,
                    fontSize = 11.sp
                )
            }
        }

        // Parser warnings are shown with the song they came from, at most six of them.
        if (song.warnings.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Card(Modifier.testTag("song_warnings")) {
                Text(
                    "About this file",
                    color = Tokens.amber,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
                // At most six warnings are listed; with nine, six are shown, followed by "...and 3
                // more".
                song.warnings.take(6).forEach {
                    Text("\u2022 ${it.where}: ${it.message}", color = Tokens.muted, fontSize = 13.sp)
                }
                if (song.warnings.size > 6) {
                    Text("...and ${song.warnings.size - 6} more", color = Tokens.muted, fontSize = 13.sp)
                }
            }
        }

        // Only songs whose source is exactly "imported" get this note.
        if (parsed.source == "imported") {
            Spacer(Modifier.height(16.dp))
            Text(
                "Imported tab: the notes are only as good as the file.",
                color = Tokens.muted,
                fontSize = 12.sp
            )
        }
    }
}

// Tab geometry, in dp.
private const val ROW_TOP = 30f
/**
 * Spacing passed to TabLayout.stringY, together with ROW_TOP, to place the six lines.
 */
private const val LINE_GAP = 14f
/**
 * Canvas height for one row; the wash, barlines and playhead all end within it.
 */
private const val ROW_HEIGHT = 114f

/**
 * Draws one laid-out tab row on a Canvas: loop or playhead wash, the six string lines, barlines,
 * bar numbers with section and chord labels, fret numbers on their strings, and the playhead on
 * top. Layout positions are in dp and are scaled by density to pixels, and a tap is scaled back to
 * dp to find the bar under it.
 */
@Composable
private fun TabRowCanvas(
    song: Song,
    row: TabRow,
    rowIndex: Int,
    playheadX: Float?,
    loop: IntRange?,
    primaryBar: Int,
    onTapBar: (Int) -> Unit
) {
    // The measurer is remembered; the styles are rebuilt on each composition.
    val textMeasurer = rememberTextMeasurer()
    // A raw scale factor: px() multiplies by it, and the tap handler divides by it.
    val density = LocalDensity.current.density
    val numberStyle = TextStyle(color = Tokens.muted, fontSize = 10.sp)
    val fretStyle = TextStyle(color = Tokens.text, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    val chordStyle = TextStyle(color = Tokens.amber, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    val sectionStyle = TextStyle(color = Tokens.repertoire, fontSize = 10.sp, fontWeight = FontWeight.Bold)

    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(ROW_HEIGHT.dp)
            .testTag("tabrow$rowIndex")
            // A tap hands the bar under it to the loop picker.
            .pointerInput(row) {
                // The tap x is converted to dp and looked up in a one-row list at index 0, and a
                // tap between bars gives null and does nothing.
                detectTapGestures { offset ->
                    TabLayout.barAt(listOf(row), 0, offset.x / density)?.let(onTapBar)
                }
            }
    ) {
        fun px(dp: Float): Float = dp * density
        for (placed in row.bars) {
            // placed.barIndex points back into the song's bars for the musical content.
            val bar = song.bars[placed.barIndex]
            val left = px(placed.x)
            val barWidth = px(placed.width)

            // A selected loop gets an amber wash; otherwise the bar under the playhead gets a faint one.
            val washTop = px(ROW_TOP - 8f)
            val washHeight = px(86f)
            // The loop wash wins. The playhead wash needs a non-null playheadX, which only the row
            // holding the playhead gets.
            if (loop != null && placed.barIndex in loop) {
                drawRect(Tokens.amber.copy(alpha = 0.16f), Offset(left, washTop), Size(barWidth, washHeight))
            } else if (placed.barIndex == primaryBar && playheadX != null) {
                drawRect(Tokens.repertoire.copy(alpha = 0.10f), Offset(left, washTop), Size(barWidth, washHeight))
            }

            for (line in 1..6) {
                val y = px(TabLayout.stringY(line, ROW_TOP, LINE_GAP))
                drawLine(Tokens.muted.copy(alpha = 0.55f), Offset(left, y), Offset(left + barWidth, y), strokeWidth = 1f * density)
            }
            // Barline at the left edge of the bar.
            drawLine(Tokens.muted, Offset(left, px(ROW_TOP)), Offset(left, px(100f)), strokeWidth = 1.5f * density)

            // Bar numbers are shown one-based. The section name and chord share an x offset of 22
            // dp, with the chord on a second line.
            drawText(textMeasurer, (placed.barIndex + 1).toString(), Offset(left + px(3f), px(2f)), numberStyle)
            bar.section?.let { drawText(textMeasurer, it, Offset(left + px(22f), px(2f)), sectionStyle) }
            bar.chord?.let { drawText(textMeasurer, it, Offset(left + px(22f), px(15f)), chordStyle) }

            for (beat in bar.beats) {
                // Each beat's x comes from its start position within the placed bar.
                val x = px(TabLayout.xForBeat(song, placed, beat.startQ))
                for (note in beat.notes) {
                    val y = px(TabLayout.stringY(note.string, ROW_TOP, LINE_GAP))
                    // Measured once so the same size centres both the backdrop and the digits on
                    // the string.
                    val glyph = textMeasurer.measure(note.fret.toString(), fretStyle)
                    // A small backdrop keeps the fret number readable over the line it sits on.
                    drawRect(
                        color = Tokens.card,
                        topLeft = Offset(x - glyph.size.width / 2f - px(1f), y - glyph.size.height / 2f),
                        size = Size(glyph.size.width + px(2f), glyph.size.height.toFloat())
                    )
                    // The glyph is centred on the beat's x and the string's y.
                    drawText(glyph, Tokens.text, Offset(x - glyph.size.width / 2f, y - glyph.size.height / 2f))
                }
            }
        }

        // Closing barline on the right edge, then the TAB label.
        row.bars.lastOrNull()?.let {
            // The right edge of the last bar closes the row.
            val edge = px(it.x + it.width)
            drawLine(Tokens.muted, Offset(edge, px(ROW_TOP)), Offset(edge, px(100f)), strokeWidth = 1.5f * density)
        }
        // Newlines stack the letters vertically, and a 9 sp line height keeps them tight.
        drawText(
            textMeasurer, "T\nA\nB", Offset(px(2f), px(ROW_TOP + 8f)),
            TextStyle(color = Tokens.muted, fontSize = 8.sp, fontWeight = FontWeight.Bold, lineHeight = 9.sp)
        )

        // Drawn last and thickest so the playhead sits above everything else.
        playheadX?.let {
            // The playhead runs from 20 dp to 110 dp, inside the 114 dp row.
            drawLine(
                Tokens.coral, Offset(px(it), px(ROW_TOP - 10f)),
                Offset(px(it), px(110f)),
                strokeWidth = 2.5f * density
            )
        }
    }
}
